package unnamed;

public interface AdListener
{
	public void onAdsReceived(String headerName, String[] headerFields, String rowName, String[] rowFields, AdItem[] ads);
	public void onAdSelected(AdData adData);
	public void onStateChanged(boolean open);
}

package unnamed;

public interface AdListener
{
	public void onAdsReceived(String headerName, String[] headerFields, String rowName, String[] rowFields, AdItem[] ads);
	public void onAdSelected(MessageSink adData);
	public void onStateChanged(boolean open);
}

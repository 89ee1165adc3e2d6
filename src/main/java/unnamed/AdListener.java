package unnamed;

import javax.microedition.lcdui.Displayable;

public interface AdListener
{
	public void onAdsReceived(String headerName, String[] headerFields, String rowName, String[] rowFields, Displayable ads);
	public void onAdSelected(MessageSink adData);
	public void onStateChanged(boolean open);
}

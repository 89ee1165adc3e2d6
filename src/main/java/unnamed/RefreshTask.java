/*
 * Timer task that fetches ads for an AdClient from its fetch URL, adding partnerid, clientid, v=2
 * and mads=1 query parameters, and stores the resulting string table through setAds. Any exception
 * is printed and setAds is skipped.
 */
package unnamed;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {
    private final AdClient client;

    private RefreshTask(AdClient client, byte marker) {
        this.client = client;
    }

    public final void run() {
        try {
            String[][] ads = AdClient.fetchAds(
                client,
                new StringBuffer().append(AdClient.getFetchUrl(client)).append("?partnerid=").append(AdClient.getPartnerId(client)).append("&clientid=").append(AdClient.getClientId(client)).append("&v=").append("2").append("&mads=1").toString()
            );
            AdClient.setAds(client, ads);
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    RefreshTask(AdClient client) {
        this(client, (byte) 0);
    }
}

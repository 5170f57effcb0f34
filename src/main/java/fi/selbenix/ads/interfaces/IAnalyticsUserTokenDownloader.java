package fi.selbenix.ads.interfaces;

/**
 * Fetches the anonymous user token that ad analytics events are uploaded with.
 */
public interface IAnalyticsUserTokenDownloader {
    /**
     * Calls the listener once, with null when no token could be had.
     */
    void downloadToken(String applicationIdentifier, TokenListener listener);

    interface TokenListener {
        void onToken(String token);
    }
}

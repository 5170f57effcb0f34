package fi.selbenix.common.urldownload;

/**
 * Settings shared by every URLDownloadQueue. The app's debug mode turns certificate pinning off
 * through reflection (UrlDownloadQueueSettingsPrivateApi); queues created afterwards use it.
 */
public enum UrlDownloadQueueSettings {
    INSTANCE;

    private volatile boolean mCertificatePinningDisabled = false;

    public boolean isCertificatePinningDisabled() {
        return mCertificatePinningDisabled;
    }

    public void setCertificatePinningDisabled(boolean disabled) {
        mCertificatePinningDisabled = disabled;
    }
}

package fi.selbenix.common.interfaces;

/** Makes and runs downloads of the app's own data. */
public interface AppdataNetworking extends UrlDownloadFactory, IUrlDownloadQueue {
}

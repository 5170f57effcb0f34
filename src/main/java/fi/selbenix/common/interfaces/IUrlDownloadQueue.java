package fi.selbenix.common.interfaces;

import fi.selbenix.common.urldownload.URLDownload;

/** Runs URL downloads; [getUrlDownloadFactory] makes the downloads to queue. */
public interface IUrlDownloadQueue {
    void queueDownload(URLDownload download);

    /** A prioritized download goes ahead of those already waiting. */
    void queueDownload(URLDownload download, boolean prioritized);

    UrlDownloadFactory getUrlDownloadFactory();
}

package fi.selbenix.common.interfaces;

import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.URL;

public interface UrlDownloadFactory {
    URLDownload downloadToMemory(URL url);

    /** Null when the download can't be written to [file]; callers then download to memory. */
    URLDownload downloadToFile(URL url, File file);
}

/*
 * Receives an IFileDownload's outcome: the written path and byte count, or an exception.
 */
package fi.selbenix.common.richiefetch.download;

public interface FileDownloadListener {
    void onSucceedDownloadToPath(IFileDownload download, String path, long bytes);

    void onFailDownload(IFileDownload download, Exception exception);
}

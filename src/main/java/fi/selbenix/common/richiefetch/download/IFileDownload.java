package fi.selbenix.common.richiefetch.download;

/** One file brought to a path on disk; the listener hears of the outcome once. */
public interface IFileDownload {
    void cancel();

    void start(FileDownloadListener listener);
}

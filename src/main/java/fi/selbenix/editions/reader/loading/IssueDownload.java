/*
 * Downloads one issue file to a local destination and reports progress and outcome through a
 * Listener, reusing a file already on disk where it can. A caller can first call
 * startProcessingExistingFile, which measures the file on the file-system executor and posts back
 * to the main thread. continueDownload then reports success at once if that file already has the
 * required length, or else queues the URLDownload. The URLDownload callbacks check the cancelled
 * flag, validate the HTTP status and content length, and retry a failed transfer once. cancel
 * discards the URLDownload, so the instance can't be restarted afterwards.
 */
package fi.selbenix.editions.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.MutableBoolean;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executor;

public class IssueDownload {
    private IUrlDownloadQueue mURLDownloadQueue;
    private Executor mFileSystemExecutor;
    private URLDownload mURLDownload;
    private Listener mListener;
    private long mProcessedBytesCount;
    /**
     * Expected total file size. A negative value means unknown and is filled from the first
     * response that gives a positive length; zero is neither replaced nor checked.
     */
    private long mRequiredContentLength;
    private final Handler mMainThreadHandler;
    /**
     * True when the existing file measured exactly the required positive length. continueDownload
     * and getTotalDownloadedLength then skip the network.
     */
    private boolean mProcessingFoundFullFile;
    private final File mDestinationFile;
    private boolean mCancelled;

    public IssueDownload(IUrlDownloadQueue urlDownloadQueue, Executor fileSystemExecutor, URL url, File destinationFile, long requiredBytes) {
        mURLDownloadQueue = urlDownloadQueue;
        mFileSystemExecutor = fileSystemExecutor;
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mRequiredContentLength = requiredBytes;
        mDestinationFile = destinationFile;
        mCancelled = false;

        mURLDownload = mURLDownloadQueue.getUrlDownloadFactory().downloadToFile(url, destinationFile);
        // Both timeouts are 60 seconds.
        mURLDownload.setConnectTimeout(60000);
        mURLDownload.setReadTimeout(60000);
        // Kept in a mutable holder because the anonymous listener can capture only effectively
        // final locals.
        final MutableBoolean hasRetriedNetworkError = new MutableBoolean(false);
        mURLDownload.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean success, Exception exception) {
                Assertions.assertMainThread();
                if (mCancelled) {
                    return;
                }
                // A failed download is retried once before the failure is reported
                if (!success) {
                    if (!hasRetriedNetworkError.getValue()) {
                        continueDownload();
                        hasRetriedNetworkError.setValue(true);
                    } else {
                        if (mListener != null) {
                            mListener.issueDownloadDidFailWithError(IssueDownload.this,
                                    new DownloadErrorException("Download was not successful."));
                        }
                        hasRetriedNetworkError.setValue(false);
                    }
                    return;
                } else {
                    hasRetriedNetworkError.setValue(false);
                }

                // Only 200 and 206 count as success here. A 416 that onReceivedResponse accepted
                // is reported as a failure when the download completes.
                int statusCode = download.getHttpStatusCode();
                if (statusCode != HttpURLConnection.HTTP_OK &&
                        statusCode != HttpURLConnection.HTTP_PARTIAL) {
                    String errorMessage = String.format(Locale.US,
                            "Download from URL '%s' failed HTTP status code %d.",
                            download.getURL(), statusCode);
                    Log.error(errorMessage);
                    if (mListener != null) {
                        mListener.issueDownloadDidFailWithError(IssueDownload.this,
                                new Exception(errorMessage));
                    }
                    return;
                }

                if (mListener != null) {
                    mListener.issueDownloadDidSucceed(IssueDownload.this);
                }
            }

            @Override
            public void onDownloadProgress(URLDownload download) {
                if (mListener != null) {
                    mListener.issueDownloadBytesReceived(IssueDownload.this, download.getReceivedTotalLength(), download.getExpectedTotalContentLength());
                }
            }

            @Override
            public void onReceivedResponse(URLDownload download) {
                Assertions.assertMainThread();
                if (mCancelled) {
                    return;
                }
                int statusCode = download.getHttpStatusCode();

                if (statusCode == HttpURLConnection.HTTP_OK ||
                        statusCode == HttpURLConnection.HTTP_PARTIAL ||
                        statusCode == 416) {
                    // 206 means the server honoured the range request, so the new bytes follow the
                    // ones already in the file.
                    boolean resumedDownload = (statusCode == HttpURLConnection.HTTP_PARTIAL);

                    // A range was requested but the server answered 200, so the full body comes
                    // back and offset 0 is reported below.
                    if (download.getRangeBeginValue() > 0 && !resumedDownload) {
                        Log.warn("Server didn't resume download for url " + download.getURL());
                    }

                    long expectedTotalContentLength = download.getExpectedTotalContentLength();
                    if (expectedTotalContentLength > 0) {
                        // For example, a required length of -1 with a server length of 5,000,000
                        // adopts the new value and tells the listener once. A required length of
                        // 4,000,000 against 5,000,000 cancels the transfer and reports failure.
                        if (mRequiredContentLength < 0) {
                            mRequiredContentLength = expectedTotalContentLength;
                            if (mListener != null) {
                                mListener.issueDownloadReceivedRequiredContentLength(IssueDownload.this, mRequiredContentLength);
                            }
                        } else if (mRequiredContentLength != expectedTotalContentLength &&
                                mRequiredContentLength > 0) {
                            String errorMessage = String.format(Locale.US,
                                    "Received expected content length %d doesn't match required " +
                                            "length %d for URL '%s'.", expectedTotalContentLength,
                                    mRequiredContentLength, download.getURL());
                            Log.error(errorMessage);
                            download.cancel();
                            // With the download dropped, later startDownload calls do nothing and
                            // getTotalDownloadedLength returns 0.
                            mURLDownload = null;

                            if (mListener != null) {
                                mListener.issueDownloadDidFailWithError(IssueDownload.this,
                                        new Exception(errorMessage));
                            }
                            return;
                        }
                    }
                    // Tells the listener where the new bytes start: the range start for 206, or
                    // else 0, meaning the data starts from the beginning.
                    long offset = resumedDownload ? download.getRangeBeginValue() : 0;
                    if (mListener != null) {
                        mListener.issueDownloadReceivedResponse(IssueDownload.this, resumedDownload, offset);
                    }
                } else {
                    download.cancel();
                    mURLDownload = null;

                    if (mListener != null) {
                        mListener.issueDownloadDidFailWithError(IssueDownload.this,
                                new Exception("Received HTTP status code: " + statusCode));
                    }
                }
            }

            @Override
            public void onStart(URLDownload download) {
                Assertions.assertMainThread();
                if (mCancelled) {
                    return;
                }
                if (mListener != null) {
                    mListener.issueDownloadDidStart(IssueDownload.this);
                }
            }
        });
    }

    private void notifyExistingFileProcessed() {
        if (mListener != null) {
            mListener.issueDownloadDidProcessExistingFile(IssueDownload.this);
        }
    }

    /**
     * Runs on the file-system executor and takes the file's length as the processed byte count.
     * For example, a required 5,000,000 with a 5,000,000-byte file counts as full, while a
     * 3,000,000-byte file still needs downloading.
     */
    private void readAndNotifyDataForExistingFile() {
        Assertions.assertNotMainThread();

        mProcessedBytesCount = mDestinationFile.length();
        mProcessingFoundFullFile = mRequiredContentLength > 0 &&
                mRequiredContentLength == mProcessedBytesCount;
        // A cancel that arrives after measuring suppresses only the main-thread notice; both
        // fields are already updated.
        if (mCancelled) {
            return;
        }

        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyExistingFileProcessed();
            }
        });
    }

    /**
     * Repeat calls do nothing. Once the URLDownload is discarded, startDownload and the retry path
     * do nothing either, so cancelling is permanent for this instance.
     */
    public void cancel() {
        if (mCancelled) {
            return;
        }
        mCancelled = true;
        if (mURLDownload != null) {
            mURLDownload.cancel();
            mURLDownload = null;
        }
    }

    public void continueDownload() {
        // A full existing file is reported as resumed at its length and then as succeeded, all
        // without touching the network. With no listener set, nothing happens and no download
        // starts.
        if (mProcessingFoundFullFile) {
            if (mListener != null) {
                mListener.issueDownloadReceivedResponse(this, true, mProcessedBytesCount);
                mListener.issueDownloadDidSucceed(this);
            }
        } else {
            startDownload();
        }
    }

    public long getTotalDownloadedLength() {
        if (mProcessingFoundFullFile) {
            return mProcessedBytesCount;
        }
        // Returns 0 once the URLDownload has been dropped by cancel or by a rejected response.
        return mURLDownload != null ? mURLDownload.getReceivedTotalLength() : 0;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Clears the cancelled flag only while a download object still exists.
     */
    public void startDownload() {
        if (mURLDownload != null) {
            mCancelled = false;
            mURLDownloadQueue.queueDownload(mURLDownload);
        }
    }

    /**
     * Returns false with no callback when the file is missing. Otherwise the listener hears later,
     * on the main thread, through readAndNotifyDataForExistingFile.
     */
    public boolean startProcessingExistingFile() {
        if (!mDestinationFile.exists()) {
            return false;
        }

        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run() {
                readAndNotifyDataForExistingFile();
            }
        });
        return true;
    }

    /**
     * Each method has an empty default, so subclasses override only the events they need.
     */
    public static abstract class Listener {
        public void issueDownloadBytesReceived(IssueDownload issueDownload, long totalReceived, long maxSize) {}
        public void issueDownloadReceivedResponse(IssueDownload issueDownload, boolean resumed, long offset) {}
        public void issueDownloadDidFailWithError(IssueDownload issueDownload, Exception exception) {}
        public void issueDownloadDidProcessExistingFile(IssueDownload issueDownload) {}
        public void issueDownloadDidStart(IssueDownload issueDownload) {}
        public void issueDownloadDidSucceed(IssueDownload issueDownload) {}
        public void issueDownloadReceivedRequiredContentLength(IssueDownload issueDownload, long requiredContentLength) {}
    }
}

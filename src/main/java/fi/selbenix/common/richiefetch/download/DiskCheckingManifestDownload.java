/*
 * Copies a file from the first usable candidate path on disk to a fixed destination, and hands the
 * same listener to a fallback download only when no candidate could be copied. start runs the
 * search on the file-system executor and then posts the outcome to the callback queue, so both the
 * success callback and the fallback's start run from that queue, not from the executor thread.
 * cancel sets a flag that the search checks before each candidate, and it also cancels the
 * fallback.
 */
package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Tries to copy a manifest from one of the potential paths on disk first; if none can be copied, it falls back to another download
 */
public class DiskCheckingManifestDownload implements IFileDownload {

    private final List<String> mPotentialPaths;
    private final String mDestinationPath;
    private final IFileDownload mFallbackDownload;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;
    /**
     * Volatile so that a cancel issued on another thread is seen by the search loop running on the
     * executor.
     */
    private volatile boolean mIsCancelled = false;

    public DiskCheckingManifestDownload(List<String> potentialPaths,
                                        String destinationPath,
                                        IFileDownload fallbackDownload,
                                        Executor fileSystemExecutor,
                                        RunnableQueue callbackQueue) {
        mPotentialPaths = potentialPaths;
        mDestinationPath = destinationPath;
        mFallbackDownload = fallbackDownload;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    /**
     * Candidates are tried in list order and the first successful copy wins. The result is false
     * for an empty list, after a cancel, or when every candidate is missing, is a directory, or
     * fails to copy; a failed copy moves on to the next path instead of stopping.
     */
    private boolean findAndCopyFile() {
        for (String potentialPath : mPotentialPaths) {
            // Checked once per candidate, so a copy already under way is not interrupted.
            if (mIsCancelled)
                return false;

            File potentialFile = new File(potentialPath);
            if (!potentialFile.exists() || potentialFile.isDirectory()) {
                continue;
            }

            if (Helpers.copyFile(new File(potentialPath), new File(mDestinationPath))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void cancel() {
        mIsCancelled = true;
        mFallbackDownload.cancel();
    }

    @Override
    public void start(final FileDownloadListener listener) {
        mFileSystemExecutor.execute( () -> {
            if (findAndCopyFile()) {
                mCallbackQueue.post(() -> listener.onSucceedDownloadToPath(DiskCheckingManifestDownload.this, mDestinationPath, 0));
            } else {
                // A cancelled search also ends here, after the fallback has itself received
                // cancel.
                mCallbackQueue.post(() -> mFallbackDownload.start(listener));
            }
        });
    }
}

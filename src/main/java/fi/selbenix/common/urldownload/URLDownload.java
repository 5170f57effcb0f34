/*
 * Holds the settings of one HTTP request and the state of its response. Request settings (method,
 * headers, upload body, timeouts, retry count) are plain fields. Response state (status, headers,
 * ETag, lengths, body, timeout and resume flags) sits in volatile fields, so a write on one thread
 * is seen on another. The notify methods and onProgressUpdate post each listener call to the main
 * looper. cancel sets a flag that also suppresses a completion already posted, and it cancels the
 * Cancelable stored by setNetworkRequest.
 */
package fi.selbenix.common.urldownload;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.Cancelable;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One HTTP request and its response, run by a URLDownloadQueue. The body goes to the destination
 * file when one is set, otherwise to memory (getDownloadedBytes). Listener calls arrive on the
 * main thread.
 */
public class URLDownload implements Cancelable {

    public enum RequestMethod {
        GET, POST, PUT, DELETE, HEAD, PATCH;

        /** Throws IllegalArgumentException for an unknown method name. */
        public static RequestMethod fromString(String name) {
            // Surrounding spaces and letter case are ignored: " post " gives POST.
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        }
    }

    /**
     * Only onCompletion must be implemented; the other three default to doing nothing.
     */
    public static abstract class Listener {
        public abstract void onCompletion(URLDownload download, boolean success, Exception exception);

        public void onDownloadProgress(URLDownload download) {
        }

        public void onReceivedResponse(URLDownload download) {
        }

        public void onStart(URLDownload download) {
        }
    }

    /** Returns null for a malformed URL. */
    public static URL getUrlFromString(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            Log.warn(e);
            return null;
        }
    }

    /**
     * A single handler on the main looper, shared by every instance, through which every listener
     * call is posted.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final URL mUrl;
    private final File mDestinationFile;
    private volatile Listener mListener;
    private RequestMethod mRequestMethod = RequestMethod.GET;
    /**
     * Synchronized for single calls and kept in insertion order, so headers come back in the order
     * they were first set.
     */
    private final Map<String, String> mRequestHeaders = Collections.synchronizedMap(new LinkedHashMap<>());
    private String mContentType;
    private byte[] mBytesToUpload;
    /**
     * Defaults are 30000 for connect and read and 60000 for the whole call. These fields are not
     * volatile, so set them before another thread reads them.
     */
    private long mConnectTimeout = 30000;
    private long mReadTimeout = 30000;
    private long mCallTimeout = 60000;
    private int mMaxRetryCount = -1;
    private volatile boolean mDidTimeout;
    private volatile boolean mCheckForFullFileInNextRetry;
    /**
     * The byte offset that a resumed attempt asked for. It counts toward the totals only after a
     * 206 answer.
     */
    private volatile long mRangeBeginValue;
    private volatile int mHttpStatusCode;
    private volatile Map<String, String> mResponseHeaders = Collections.emptyMap();
    private volatile String mEtag;
    private volatile long mExpectedContentLength;
    private volatile long mReceivedLength;
    /**
     * Starts as an empty array, so the body getters return no null before setDownloadedBytes is
     * called.
     */
    private volatile byte[] mDownloadedBytes = new byte[0];
    private volatile boolean mCanceled;
    /**
     * cancel reaches whatever Cancelable is stored here at the time.
     */
    private volatile Cancelable mNetworkRequest;
    private ResponseInterceptor mResponseInterceptor = ResponseInterceptor.DEFAULT;

    public URLDownload(URL url, File destinationFile) {
        mUrl = url;
        mDestinationFile = destinationFile;
    }

    public URL getURL() {
        return mUrl;
    }

    public File getDestinationFile() {
        return mDestinationFile;
    }

    public Listener getListener() {
        return mListener;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public RequestMethod getRequestMethod() {
        return mRequestMethod;
    }

    public void setRequestMethod(RequestMethod requestMethod) {
        mRequestMethod = requestMethod;
    }

    public String requestMethodString() {
        return mRequestMethod.name();
    }

    /** A null value removes the header. */
    public void setRequestHeader(String name, String value) {
        if (value == null) {
            mRequestHeaders.remove(name);
        } else {
            mRequestHeaders.put(name, value);
        }
    }

    /** Sends the token as "Authorization: Bearer TOKEN". */
    public void setBearerToken(String token) {
        setRequestHeader("Authorization", "Bearer " + token);
    }

    public String getRequestHeader(String name) {
        return mRequestHeaders.get(name);
    }

    public Map<String, String> getRequestHeaders() {
        // Iterating a synchronized map needs its lock. The copy is taken under it, and the caller
        // may change the copy without affecting the download.
        synchronized (mRequestHeaders) {
            return new LinkedHashMap<>(mRequestHeaders);
        }
    }

    public String getContentType() {
        return mContentType;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public byte[] getBytesToUpload() {
        return mBytesToUpload;
    }

    public void setBytesToUpload(byte[] bytesToUpload) {
        mBytesToUpload = bytesToUpload;
    }

    public long getConnectTimeout() {
        return mConnectTimeout;
    }

    public void setConnectTimeout(long connectTimeout) {
        mConnectTimeout = connectTimeout;
    }

    public long getReadTimeout() {
        return mReadTimeout;
    }

    public void setReadTimeout(long readTimeout) {
        mReadTimeout = readTimeout;
    }

    public long getCallTimeout() {
        return mCallTimeout;
    }

    public void setCallTimeout(long callTimeout) {
        mCallTimeout = callTimeout;
    }

    /** A negative value means the retry handler's default. */
    public int getMaxRetryCount() {
        return mMaxRetryCount;
    }

    public void setMaxRetryCount(int maxRetryCount) {
        mMaxRetryCount = maxRetryCount;
    }

    public boolean getDidTimeout() {
        return mDidTimeout;
    }

    public void setDidTimeout(boolean didTimeout) {
        mDidTimeout = didTimeout;
    }

    /** Only a GET into a file continues where an earlier attempt stopped. */
    public boolean canTryResume() {
        return mDestinationFile != null && mRequestMethod == RequestMethod.GET;
    }

    public boolean checkForFullFileInNextRetry() {
        return mCheckForFullFileInNextRetry;
    }

    public void setCheckForFullFileInNextRetry(boolean check) {
        mCheckForFullFileInNextRetry = check;
    }

    public long getRangeBeginValue() {
        return mRangeBeginValue;
    }

    public void setRangeBeginValue(long rangeBeginValue) {
        mRangeBeginValue = rangeBeginValue;
    }

    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        mHttpStatusCode = httpStatusCode;
    }

    public Map<String, String> getResponseHeaders() {
        return mResponseHeaders;
    }

    public void setResponseHeaders(Map<String, String> responseHeaders) {
        mResponseHeaders = responseHeaders;
    }

    /** Looks the header up without regard to letter case. */
    public String getResponseHeader(String name) {
        // A linear scan: the first key that matches, ignoring case, wins, and null keys are
        // skipped.
        for (Map.Entry<String, String> entry : mResponseHeaders.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public String getEtag() {
        return mEtag;
    }

    public void setEtag(String etag) {
        mEtag = etag;
    }

    public void setExpectedContentLength(long expectedContentLength) {
        mExpectedContentLength = expectedContentLength;
    }

    /**
     * Example: a resume from byte 4000 answered with 206, with 1000 bytes received, reports 5000
     * received and a total of 4000 plus the new content length. A 200 means the whole body is sent
     * anew, so the offset is 0.
     */
    private long resumedOffset() {
        return mHttpStatusCode == 206 ? mRangeBeginValue : 0;
    }

    /** The whole size of the content, counting the part an earlier attempt left on disk. */
    public long getExpectedTotalContentLength() {
        return resumedOffset() + mExpectedContentLength;
    }

    public long getReceivedTotalLength() {
        return resumedOffset() + mReceivedLength;
    }

    public byte[] getDownloadedBytes() {
        return mDownloadedBytes;
    }

    public void setDownloadedBytes(byte[] downloadedBytes) {
        mDownloadedBytes = downloadedBytes;
    }

    public String getResponseAsUTF8String() {
        return new String(mDownloadedBytes, StandardCharsets.UTF_8);
    }

    public ResponseInterceptor getResponseInterceptor() {
        return mResponseInterceptor;
    }

    public void setResponseInterceptor(ResponseInterceptor responseInterceptor) {
        mResponseInterceptor = responseInterceptor;
    }

    public Cancelable getNetworkRequest() {
        return mNetworkRequest;
    }

    public void setNetworkRequest(Cancelable networkRequest) {
        mNetworkRequest = networkRequest;
    }

    /** Received and total count the bytes of the current response only. */
    public void onProgressUpdate(long received, long total) {
        // These values are overwritten, not added to, so received must be the running count for
        // the current response.
        mReceivedLength = received;
        mExpectedContentLength = total;
        // The listener is read once. The posted call goes to the listener set at this moment, even
        // if another is set before the post runs.
        final Listener listener = mListener;
        if (listener != null) {
            MAIN.post(() -> listener.onDownloadProgress(this));
        }
    }

    /**
     * onStart and onReceivedResponse are posted even after cancel; only completion checks the
     * flag.
     */
    void notifyListenerOnStart() {
        final Listener listener = mListener;
        if (listener != null) {
            MAIN.post(() -> listener.onStart(this));
        }
    }

    public void notifyListenerOnReceivedResponse() {
        final Listener listener = mListener;
        if (listener != null) {
            MAIN.post(() -> listener.onReceivedResponse(this));
        }
    }

    /** Nothing is told once the download has been cancelled. */
    public void notifyListenerOnDownloadComplete(boolean success, Exception exception) {
        final Listener listener = mListener;
        if (listener != null) {
            MAIN.post(() -> {
                // Checked when the post runs on the main thread, so a cancel made after posting
                // but before delivery still suppresses onCompletion.
                if (!mCanceled) {
                    listener.onCompletion(this, success, exception);
                }
            });
        }
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    @Override
    public void cancel() {
        // The flag is set before the request is cancelled, so any completion posted in response is
        // already suppressed.
        mCanceled = true;
        // Read once into a local, so the null check and the call see the same request.
        Cancelable request = mNetworkRequest;
        if (request != null) {
            request.cancel();
        }
    }
}

// Stand-in for Cronet's Java implementation (org.chromium.net.impl.JavaCronetProvider, not served):
// a Cronet provider whose engine runs UrlRequests over java.net.HttpURLConnection, written from the
// cronet-api calls the project makes. The system property "stub.hosts" maps host names to this
// machine, e.g. -Dstub.hosts=data.richie.app=127.0.0.1:8080,*=127.0.0.1:8080 ("*" maps every host);
// a mapped request goes out as plain http to the given address, keeping path and query, with the
// original host in the header X-Stub-Host. No HTTP cache, pinning, QUIC or HTTP/2 is done.
package org.chromium.net.impl;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.chromium.net.BidirectionalStream;
import org.chromium.net.CallbackException;
import org.chromium.net.CronetEngine;
import org.chromium.net.CronetException;
import org.chromium.net.CronetProvider;
import org.chromium.net.ExperimentalBidirectionalStream;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.ICronetEngineBuilder;
import org.chromium.net.NetworkException;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UploadDataSink;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

public class JavaCronetProvider extends CronetProvider {

    public JavaCronetProvider(Context context) {
        super(context);
    }

    @Override
    public CronetEngine.Builder createBuilder() {
        return new CronetEngine.Builder(new Builder());
    }

    @Override
    public String getName() {
        return CronetProvider.PROVIDER_NAME_FALLBACK;
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /** The URL a request really goes to: the address "stub.hosts" gives for its host, if any. */
    static URL mapped(URL url) throws MalformedURLException {
        String setting = System.getProperty("stub.hosts", "");
        String target = null;
        for (String entry : setting.split(",")) {
            String[] pair = entry.trim().split("=", 2);
            if (pair.length != 2) continue;
            if (pair[0].equalsIgnoreCase(url.getHost())) {
                target = pair[1];
                break;
            }
            if (pair[0].equals("*") && target == null) target = pair[1];
        }
        if (target == null) return url;
        return new URL("http://" + target + url.getFile());
    }

    static HttpURLConnection open(URL url) throws IOException {
        URL target = mapped(url);
        if (target == url) return (HttpURLConnection) url.openConnection();
        // Mapped requests bypass any configured proxy, while unmapped ones keep the default proxy
        // selection.
        HttpURLConnection connection = (HttpURLConnection) target.openConnection(Proxy.NO_PROXY);
        connection.setRequestProperty("X-Stub-Host", url.getHost());
        return connection;
    }

    static final class Builder extends ICronetEngineBuilder {
        private String mUserAgent = "Cronet stand-in";

        /**
         * Unlike Cronet's builder, these settings are dropped without checking their arguments, so
         * a null host or a pin of the wrong length raises nothing.
         */
        @Override public ICronetEngineBuilder addPublicKeyPins(String host, Set<byte[]> pins, boolean subdomains, Date expiration) { return this; }
        @Override public ICronetEngineBuilder addQuicHint(String host, int port, int alternatePort) { return this; }
        @Override public ICronetEngineBuilder enableHttp2(boolean value) { return this; }
        @Override public ICronetEngineBuilder enableHttpCache(int cacheMode, long maxSize) { return this; }
        @Override public ICronetEngineBuilder enablePublicKeyPinningBypassForLocalTrustAnchors(boolean value) { return this; }
        @Override public ICronetEngineBuilder enableQuic(boolean value) { return this; }
        @Override public ICronetEngineBuilder enableSdch(boolean value) { return this; }
        @Override public ICronetEngineBuilder setExperimentalOptions(String options) { return this; }
        @Override public ICronetEngineBuilder setLibraryLoader(CronetEngine.Builder.LibraryLoader loader) { return this; }
        @Override public ICronetEngineBuilder setStoragePath(String value) { return this; }
        @Override public ICronetEngineBuilder setUserAgent(String userAgent) { mUserAgent = userAgent; return this; }
        /**
         * A fixed string, whereas Cronet builds the default from the app's package and the Cronet
         * version.
         */
        @Override public String getDefaultUserAgent() { return "Cronet stand-in"; }

        @Override
        public ExperimentalCronetEngine build() {
            return new Engine(mUserAgent);
        }
    }

    static final class Engine extends ExperimentalCronetEngine {
        final String userAgent;
        final ExecutorService threads = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "Cronet stand-in");
            thread.setDaemon(true);
            return thread;
        });

        Engine(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override public String getVersionString() { return "Cronet stand-in"; }
        @Override public void shutdown() { threads.shutdown(); }
        @Override public void startNetLogToFile(String fileName, boolean logAll) { }
        @Override public void stopNetLog() { }
        @Override public byte[] getGlobalMetricsDeltas() { return new byte[0]; }

        @Override
        public URLConnection openConnection(URL url) throws IOException {
            return open(url);
        }

        @Override
        public URLStreamHandlerFactory createURLStreamHandlerFactory() {
            throw new UnsupportedOperationException("Not in the Cronet stand-in");
        }

        @Override
        public ExperimentalBidirectionalStream.Builder newBidirectionalStreamBuilder(String url, BidirectionalStream.Callback callback, Executor executor) {
            throw new UnsupportedOperationException("Not in the Cronet stand-in");
        }

        @Override
        public ExperimentalUrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
            return new RequestBuilder(this, url, callback, executor);
        }
    }

    static final class RequestBuilder extends ExperimentalUrlRequest.Builder {
        private final Request mRequest;

        RequestBuilder(Engine engine, String url, UrlRequest.Callback callback, Executor executor) {
            mRequest = new Request(engine, url, callback, executor);
        }

        @Override public ExperimentalUrlRequest.Builder setHttpMethod(String method) { mRequest.method = method; return this; }
        @Override public ExperimentalUrlRequest.Builder addHeader(String name, String value) { mRequest.headers.add(new String[]{name, value}); return this; }
        @Override public ExperimentalUrlRequest.Builder disableCache() { return this; }
        @Override public ExperimentalUrlRequest.Builder setPriority(int priority) { return this; }
        /**
         * Without this call Cronet rejects callbacks that the executor runs inline, with
         * InlineExecutionProhibitedException; here any executor may run them.
         */
        @Override public ExperimentalUrlRequest.Builder allowDirectExecutor() { return this; }

        @Override
        public ExperimentalUrlRequest.Builder setUploadDataProvider(UploadDataProvider provider, Executor executor) {
            // Unlike Cronet, no Content-Type header is required with upload data, and the method
            // is not switched to POST: it stays GET unless set.
            mRequest.upload = provider;
            mRequest.uploadExecutor = executor;
            return this;
        }

        @Override
        public ExperimentalUrlRequest build() {
            // The same request is returned on every call, so a second build() gives the first
            // request and later builder calls still change it; Cronet makes a new request each
            // time.
            return mRequest;
        }
    }

    static final class ResponseInfo extends UrlResponseInfo {
        private final List<String> mUrlChain;
        private final int mStatus;
        private final String mStatusText;
        private final List<Map.Entry<String, String>> mHeaderList = new ArrayList<>();
        private final Map<String, List<String>> mHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        volatile long receivedBytes;

        ResponseInfo(List<String> urlChain, HttpURLConnection connection) throws IOException {
            mUrlChain = new ArrayList<>(urlChain);
            mStatus = connection.getResponseCode();
            mStatusText = connection.getResponseMessage();
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                if (field.getKey() == null) continue; // the status line
                for (String value : field.getValue()) {
                    mHeaderList.add(new AbstractMap.SimpleImmutableEntry<>(field.getKey(), value));
                    mHeaders.computeIfAbsent(field.getKey(), k -> new ArrayList<>()).add(value);
                }
            }
        }

        @Override public String getUrl() { return mUrlChain.get(mUrlChain.size() - 1); }
        @Override public List<String> getUrlChain() { return mUrlChain; }
        @Override public int getHttpStatusCode() { return mStatus; }
        @Override public String getHttpStatusText() { return mStatusText; }
        @Override public List<Map.Entry<String, String>> getAllHeadersAsList() { return Collections.unmodifiableList(mHeaderList); }
        @Override public Map<String, List<String>> getAllHeaders() { return Collections.unmodifiableMap(mHeaders); }
        @Override public boolean wasCached() { return false; }
        @Override public String getNegotiatedProtocol() { return "http/1.1"; }
        @Override public String getProxyServer() { return null; }
        @Override public long getReceivedByteCount() { return receivedBytes; }
    }

    static final class StandInNetworkException extends NetworkException {
        private final int mErrorCode;

        StandInNetworkException(IOException cause, int errorCode) {
            super(String.valueOf(cause), cause);
            mErrorCode = errorCode;
        }

        static StandInNetworkException of(IOException e) {
            int code = NetworkException.ERROR_CONNECTION_CLOSED;
            if (e instanceof UnknownHostException) code = NetworkException.ERROR_HOSTNAME_NOT_RESOLVED;
            else if (e instanceof ConnectException) code = NetworkException.ERROR_CONNECTION_REFUSED;
            else if (e instanceof SocketTimeoutException) code = NetworkException.ERROR_TIMED_OUT;
            else if (String.valueOf(e.getMessage()).contains("reset")) code = NetworkException.ERROR_CONNECTION_RESET;
            return new StandInNetworkException(e, code);
        }

        @Override public int getErrorCode() { return mErrorCode; }
        @Override public int getCronetInternalErrorCode() { return 0; }
        /**
         * of() never gives ERROR_NETWORK_CHANGED, so this is always false here, whereas Cronet
         * also counts timeouts and closed or reset connections as retryable.
         */
        @Override public boolean immediatelyRetryable() { return mErrorCode == NetworkException.ERROR_NETWORK_CHANGED; }
    }

    static final class StandInCallbackException extends CallbackException {
        StandInCallbackException(Throwable cause) {
            super("Exception in a UrlRequest.Callback method", cause);
        }
    }

    /**
     * Runs on an engine thread: each callback is handed to the caller's executor and awaited, then
     * the next command (read, follow redirect, cancel) the callback gave is carried out.
     */
    static final class Request extends ExperimentalUrlRequest {
        private static final Object FOLLOW = new Object();
        private static final Object CANCEL = new Object();

        private final Engine mEngine;
        private final String mUrl;
        private final Callback mCallback;
        private final Executor mExecutor;
        String method = "GET";
        final List<String[]> headers = new ArrayList<>();
        UploadDataProvider upload;
        Executor uploadExecutor;

        private final BlockingQueue<Object> mCommands = new LinkedBlockingQueue<>();
        private volatile boolean mStarted;
        private volatile boolean mCanceled;
        private volatile boolean mDone;
        private volatile HttpURLConnection mConnection;
        private ResponseInfo mInfo;

        Request(Engine engine, String url, Callback callback, Executor executor) {
            mEngine = engine;
            mUrl = url;
            mCallback = callback;
            mExecutor = executor;
        }

        @Override
        public synchronized void start() {
            if (mStarted) throw new IllegalStateException("Request is already started.");
            mStarted = true;
            mEngine.threads.execute(this::run);
        }

        /**
         * Out-of-turn calls are queued and later dropped by nextCommand instead of throwing
         * IllegalStateException as in Cronet, and a read into a full buffer is not rejected
         * either.
         */
        @Override public void followRedirect() { mCommands.add(FOLLOW); }
        @Override public void read(ByteBuffer buffer) { mCommands.add(buffer); }
        @Override public boolean isDone() { return mDone; }

        @Override
        public void cancel() {
            if (mDone || mCanceled) return;
            mCanceled = true;
            mCommands.add(CANCEL);
            HttpURLConnection connection = mConnection;
            if (connection != null) connection.disconnect(); // unblocks a pending network read
            if (!mStarted) {
                mStarted = true;
                mEngine.threads.execute(this::run);
            }
        }

        @Override
        public void getStatus(StatusListener listener) {
            // Only IDLE or INVALID is reported, never the connecting or waiting states that Cronet
            // gives.
            mExecutor.execute(() -> listener.onStatus(mDone ? Status.INVALID : Status.IDLE));
        }

        private interface Call {
            void run() throws Exception;
        }

        /** Runs the callback on the executor and waits; false when it threw (then the request failed). */
        private boolean call(Call call) throws InterruptedException {
            CountDownLatch latch = new CountDownLatch(1);
            Exception[] thrown = new Exception[1];
            mExecutor.execute(() -> {
                try {
                    call.run();
                } catch (Exception e) {
                    thrown[0] = e;
                } finally {
                    latch.countDown();
                }
            });
            latch.await();
            if (thrown[0] == null) return true;
            disconnect();
            finish(() -> mCallback.onFailed(this, mInfo, new StandInCallbackException(thrown[0])));
            return false;
        }

        private void finish(Runnable last) {
            if (mDone) return;
            mDone = true;
            mExecutor.execute(last);
        }

        private void finishCanceled() {
            disconnect();
            finish(() -> mCallback.onCanceled(this, mInfo));
        }

        private void disconnect() {
            HttpURLConnection connection = mConnection;
            if (connection != null) connection.disconnect();
        }

        private void run() {
            List<String> urlChain = new ArrayList<>();
            urlChain.add(mUrl);
            try {
                while (true) {
                    if (mCanceled) {
                        finishCanceled();
                        return;
                    }
                    String current = urlChain.get(urlChain.size() - 1);
                    HttpURLConnection connection = connect(current);
                    mInfo = new ResponseInfo(urlChain, connection);
                    String location = connection.getHeaderField("Location");
                    if (mInfo.getHttpStatusCode() / 100 == 3 && location != null) {
                        String next = new URL(new URL(current), location).toString();
                        if (!call(() -> mCallback.onRedirectReceived(this, mInfo, next))) return;
                        Object command = nextCommand(FOLLOW);
                        if (command == CANCEL) {
                            finishCanceled();
                            return;
                        }
                        connection.disconnect();
                        // Each hop repeats the same method, headers and upload, whereas Cronet
                        // turns a 303, or a POST after a 301 or 302, into a GET.
                        urlChain.add(next);
                        continue;
                    }
                    readBody(connection);
                    return;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (IOException e) {
                if (mCanceled) {
                    finishCanceled();
                } else {
                    disconnect();
                    finish(() -> mCallback.onFailed(this, mInfo, StandInNetworkException.of(e)));
                }
            }
        }

        /** Waits for a command of the given kind or a cancel; other commands are out of turn and dropped. */
        private Object nextCommand(Object wanted) throws InterruptedException {
            while (true) {
                Object command = mCommands.take();
                if (command == CANCEL || command == wanted || (wanted == null && command instanceof ByteBuffer)) {
                    return command;
                }
            }
        }

        private HttpURLConnection connect(String url) throws IOException, InterruptedException {
            HttpURLConnection connection = open(new URL(url));
            mConnection = connection;
            if (mCanceled) throw new IOException("Canceled");
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            boolean hasUserAgent = false;
            for (String[] header : headers) {
                connection.addRequestProperty(header[0], header[1]);
                hasUserAgent |= header[0].equalsIgnoreCase("User-Agent");
            }
            if (!hasUserAgent) connection.setRequestProperty("User-Agent", mEngine.userAgent);
            if (upload != null) sendUpload(connection);
            connection.getResponseCode();
            return connection;
        }

        /** Reads the whole upload through the provider on its executor, then sends it. */
        private void sendUpload(HttpURLConnection connection) throws IOException, InterruptedException {
            // The provider is read in 8192-byte buffers and never rewound, while Cronet chooses
            // its own buffer sizes and rewinds the provider before a redirect resends the body.
            long length = upload.getLength();
            connection.setDoOutput(true);
            if (length >= 0) connection.setFixedLengthStreamingMode(length);
            try (OutputStream out = connection.getOutputStream()) {
                long sent = 0;
                boolean last = false;
                while (!last && (length < 0 || sent < length)) {
                    ByteBuffer buffer = ByteBuffer.allocate(8192);
                    CountDownLatch latch = new CountDownLatch(1);
                    Object[] result = new Object[1];
                    UploadDataSink sink = new UploadDataSink() {
                        @Override public void onReadSucceeded(boolean finalChunk) { result[0] = finalChunk; latch.countDown(); }
                        @Override public void onReadError(Exception exception) { result[0] = exception; latch.countDown(); }
                        @Override public void onRewindSucceeded() { latch.countDown(); }
                        @Override public void onRewindError(Exception exception) { result[0] = exception; latch.countDown(); }
                    };
                    uploadExecutor.execute(() -> {
                        try {
                            upload.read(sink, buffer);
                        } catch (Exception e) {
                            sink.onReadError(e);
                        }
                    });
                    latch.await();
                    if (result[0] instanceof Exception) throw new IOException("Upload failed", (Exception) result[0]);
                    last = Boolean.TRUE.equals(result[0]);
                    buffer.flip();
                    sent += buffer.remaining();
                    out.write(buffer.array(), 0, buffer.remaining());
                }
            } finally {
                upload.close();
            }
        }

        private void readBody(HttpURLConnection connection) throws IOException, InterruptedException {
            InputStream in = mInfo.getHttpStatusCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            long expected = method.equals("HEAD") ? -1 : connection.getContentLengthLong();
            if (!call(() -> mCallback.onResponseStarted(this, mInfo))) return;
            long received = 0;
            while (true) {
                Object command = nextCommand(null);
                if (command == CANCEL) {
                    finishCanceled();
                    return;
                }
                ByteBuffer buffer = (ByteBuffer) command;
                byte[] bytes = new byte[buffer.remaining()];
                int count = in == null ? -1 : in.read(bytes);
                if (count < 0) {
                    if (expected >= 0 && received < expected) {
                        throw new IOException("Connection closed after " + received + " of " + expected + " bytes");
                    }
                    finish(() -> mCallback.onSucceeded(this, mInfo));
                    disconnect();
                    return;
                }
                buffer.put(bytes, 0, count);
                received += count;
                mInfo.receivedBytes = received;
                if (!call(() -> mCallback.onReadCompleted(this, mInfo, buffer))) return;
            }
        }
    }
}

package fi.selbenix.common.urldownload;

import java.util.Map;

/**
 * Decides from the response status and headers whether the body is read. A skipped body still
 * ends the download as a success.
 */
public interface ResponseInterceptor {

    /** A 304 and a HEAD carry no body, and a destination file must not be truncated for them. */
    ResponseInterceptor DEFAULT = (httpStatusCode, method, headers) ->
            httpStatusCode != 304 && method != URLDownload.RequestMethod.HEAD;

    boolean shouldDownloadBody(int httpStatusCode, URLDownload.RequestMethod method, Map<String, String> headers);
}

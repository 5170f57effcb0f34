/*
 * Lets the request owner learn when a download finishes, whether it succeeded, finally failed, or
 * completed a cancel.
 */
package fi.selbenix.common.urldownload

internal interface CronetRequestCompletionListener {

    abstract fun onDownloadCompleted(download: URLDownload)

    abstract fun onCancelCompleted(download: URLDownload)

}

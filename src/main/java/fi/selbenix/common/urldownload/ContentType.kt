/*
 * Maps each request body encoding to the MIME type string it is sent as.
 */
package fi.selbenix.common.urldownload

enum class ContentType {
    JSON,
    FORM;

    fun getTypeName() = when (this) {
        JSON -> "application/json"
        FORM -> "application/x-www-form-urlencoded"
    }
}

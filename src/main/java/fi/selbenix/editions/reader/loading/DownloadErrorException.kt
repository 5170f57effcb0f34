/*
 * Exception whose message is required and exposed through the overridden message property.
 */
package fi.selbenix.editions.reader.loading

class DownloadErrorException(override val message: String) : Exception()

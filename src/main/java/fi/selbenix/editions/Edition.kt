package fi.selbenix.editions

import fi.selbenix.common.IntSize
import java.net.URL
import java.util.Date
import java.util.UUID

/**
 * One edition of the catalog, read from the issues table of its organisation.
 */
data class Edition(
    val id: UUID,
    val title: String,
    val productTag: String,
    val productName: String,
    val organizationTag: String,
    val description: String?,
    val date: Date,
    val coverUrl: URL?,
    val coverSize: IntSize,
    val packageVersion: Int,
    val metadataVersion: Int,
    val isFree: Boolean,
)

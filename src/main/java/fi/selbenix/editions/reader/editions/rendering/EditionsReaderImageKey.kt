/*
 * Cache key for a page id at one rendered pixel size.
 */
package fi.selbenix.editions.reader.editions.rendering

import fi.selbenix.common.IntSize
import java.util.UUID

internal data class EditionsReaderImageKey(val id: UUID, val size: IntSize)

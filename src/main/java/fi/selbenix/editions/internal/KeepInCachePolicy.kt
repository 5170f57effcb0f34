package fi.selbenix.editions.internal

import fi.selbenix.editions.Edition
import java.util.UUID

internal interface KeepInCachePolicy {
    fun keepInCache(id: UUID): Boolean
    fun prepare()
}

/** Cache file name of a cover: a new metadata version gives a new file. */
internal fun cacheKeyForEdition(edition: Edition): String = "${edition.id}@${edition.metadataVersion}"

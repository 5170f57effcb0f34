/*
 * Holds Editions settings; storage location defaults to internal storage.
 */
package fi.selbenix.editions

import fi.selbenix.common.StorageOption

data class EditionsConfiguration @JvmOverloads constructor(
    val storageLocation: StorageOption = StorageOption.INTERNAL
)

/*
 * Pairs an Operation with a UUID, so two requests for the same operation stay distinct in sets and
 * maps.
 */
package fi.selbenix.maggio.library.bookshelflist

import java.util.UUID

data class IdentifiableOperation
constructor(val operation: Operation, val id: UUID) {
    // Operations are identified by id alone.
    override fun equals(other: Any?): Boolean =
        if (other is IdentifiableOperation) {
            other.id == this.id
        } else {
            false
        }

    // Hashes on id only, to match equals.
    override fun hashCode(): Int = id.hashCode()
}

/*
 * Event types produced by ExternalEventReceiver; uuids is null when the broadcast carried no list.
 */
package fi.selbenix.editions.reader

import java.util.UUID

interface ExternalEvent {
    data class CloseEdition(val uuids: Set<UUID>?): ExternalEvent
}

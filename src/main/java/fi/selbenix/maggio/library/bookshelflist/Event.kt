/*
 * Events that report either a service failure or a state change from an old state to a new one.
 */
package fi.selbenix.maggio.library.bookshelflist

sealed class Event {
    data class ServiceFailure(val error: Failure) : Event()
    data class StateUpdate(val old: ListAPIState, val new: ListAPIState) : Event()
}

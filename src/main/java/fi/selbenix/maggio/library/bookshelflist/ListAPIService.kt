package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.Log
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.disposeIn
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.UUID

/**
 * Keeps one bookshelf list (e.g. saved articles) of the signed-in user. The cached list is shown
 * first; update() reads the list from the server; add and delete show at once (as pending
 * operations in computedItems) and are sent to the server, and undone if the server refuses. At
 * most maxApiPageSize operations may be pending. Every change of state and every failure is an
 * Event. All state changes happen on the main thread, through the ListAPICommands.
 */
class ListAPIService internal constructor(
    private val listId: String,
    private val maxApiPageSize: Int,
    private val listApiNetworking: ListAPINetworking,
    private val listApiParser: ListAPIParser,
    private val listApiCache: ListAPICache,
    private val disposeBag: CompositeDisposable,
) {
    private var state = ListAPIState()
    private val stateSubject = BehaviorSubject.createDefault(state)
    private val failures = PublishSubject.create<Event>()
    private var hasServerData = false

    init {
        process(ListAPICommand.ReadCache)
    }

    /** The current state first, then every state change and failure. */
    fun getEvents(): Observable<Event> =
        Observable.merge(
            stateSubject.scan(Event.StateUpdate(state, state)) { last, new -> Event.StateUpdate(last.new, new) }.skip(1),
            failures,
        )

    fun update() = onMain { process(ListAPICommand.StartUpdate) }

    fun add(itemId: String) = onMain { process(ListAPICommand.Add(itemId)) }

    fun delete(itemId: String) = onMain { process(ListAPICommand.Delete(itemId)) }

    private fun process(command: ListAPICommand) {
        when (command) {
            ListAPICommand.ReadCache -> listApiCache.read()
                .map { listApiParser.items(it, listId) }
                .observeOn(UiScheduler.scheduler)
                .subscribe({ items -> if (!hasServerData) process(ListAPICommand.UpdateWithItems(items.toSet())) }, { /* no cache yet */ })
                .disposeIn(disposeBag)

            ListAPICommand.StartUpdate -> {
                if (state.isUpdating) return
                setState(state.copy(isUpdating = true))
                listApiNetworking.getAll(listId)
                    .observeOn(UiScheduler.scheduler)
                    .subscribe({ (items, body) ->
                        hasServerData = true
                        setState(state.copy(isUpdating = false))
                        process(ListAPICommand.UpdateWithItems(items.toSet()))
                        process(ListAPICommand.Cache(body))
                    }, { error ->
                        setState(state.copy(isUpdating = false))
                        // Reads run on their own at launch and on token changes: signed out, the
                        // cached list stays and no sign-in is asked for.
                        if (error !is Failure.AuthenticationRequired) fail(error, Operation.GetAll)
                    })
                    .disposeIn(disposeBag)
            }

            is ListAPICommand.UpdateWithItems -> setState(state.copy(items = command.items.toList()))

            is ListAPICommand.Cache -> listApiCache.cache(command.data)

            is ListAPICommand.Add -> send(Operation.Add(command.itemId), listApiNetworking.add(listId, command.itemId), ListAPICommand.SaveAdded(command.itemId))

            is ListAPICommand.SaveAdded ->
                if (state.items.none { it.id == command.itemId }) setState(state.copy(items = state.items + ListAPIItem(command.itemId)))

            is ListAPICommand.Delete -> send(Operation.Delete(command.itemId), listApiNetworking.delete(listId, command.itemId), ListAPICommand.RemoveDelete(command.itemId))

            is ListAPICommand.RemoveDelete -> setState(state.copy(items = state.items.filter { it.id != command.itemId }))

            is ListAPICommand.RemoveOperation -> setState(state.copy(operations = state.operations.filter { it.id != command.operationId }))
        }
    }

    /** Shows the operation as pending, sends it, and applies onSuccess (or drops it) when done. */
    private fun send(operation: Operation, request: Single<Unit>, onSuccess: ListAPICommand) {
        if (state.operations.size >= maxApiPageSize) {
            failures.onNext(Event.ServiceFailure(Failure.TooManyOperations(operation)))
            return
        }
        val identifiable = IdentifiableOperation(operation, UUID.randomUUID())
        setState(state.copy(operations = state.operations + identifiable))
        request.observeOn(UiScheduler.scheduler)
            .subscribe({
                process(onSuccess)
                process(ListAPICommand.RemoveOperation(identifiable.id))
            }, { error ->
                process(ListAPICommand.RemoveOperation(identifiable.id))
                fail(error, operation)
            })
            .disposeIn(disposeBag)
    }

    private fun fail(error: Throwable, operation: Operation) {
        Log.warn("List API $operation failed: ${error.message}")
        val failure = error as? Failure ?: Failure.Unknown(operation, error)
        failures.onNext(Event.ServiceFailure(failure))
    }

    private fun setState(newState: ListAPIState) {
        state = newState
        stateSubject.onNext(newState)
    }

    private fun onMain(block: () -> Unit) {
        UiScheduler.scheduler.scheduleDirect(block)
    }
}

/*
 * Connects a list API service to the UI for saved articles. Its event stream becomes a current set
 * of saved article ids and a login-required signal, and save, remove and refresh requests are
 * passed on to the service. State only flows one way: mutating calls go to listApiService, and the
 * result comes back later as a StateUpdate event that replaces the whole set. Failures other than
 * authentication are shown as localized long toasts.
 */
package fi.selbenix.maggio.library.news.savedarticles

import android.widget.Toast
import fi.selbenix.common.Log
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.bookshelflist.Event
import fi.selbenix.maggio.library.bookshelflist.Failure
import fi.selbenix.maggio.library.bookshelflist.ListAPIService
import fi.selbenix.maggio.library.bookshelflist.Operation
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.LocaleContext
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

class SavedArticlesService(private val listApiService: ListAPIService, private val toastPoster: ForegroundToastPoster, private val disposeBag: CompositeDisposable, private val localeContext: LocaleContext) {
    /**
     * BehaviorSubject replays the latest set to new subscribers. Before the first StateUpdate it
     * holds no value, so articles.value can be null.
     */
    private val statePublisher = BehaviorSubject.create<Set<String>>()

    val articles: CurrentValueObservable<Set<String>>

    /**
     * PublishSubject does not replay, so only subscribers present when authentication fails get
     * the signal.
     */
    private val loginRequiredPublisher = PublishSubject.create<Unit>()

    val loginRequired: Observable<Unit>
        get() = loginRequiredPublisher

    init {

        articles = CurrentValueObservable(statePublisher)

        // The first lambda handles an error on the event stream itself. It only logs, and under Rx
        // rules the subscription ends there, so later events are not handled.
        this.listApiService.getEvents().subscribeBy({
            Log.error("List api service error", it)
        }) { event ->
            when (event) {
                is Event.ServiceFailure -> {
                    if (event.error is Failure.AuthenticationRequired) {
                        loginRequiredPublisher.onNext(Unit)
                    } else {
                        toastTextFromFailure(event.error)?.let {
                            toastPoster.post(it, Toast.LENGTH_LONG)
                        }
                    }
                }
                is Event.StateUpdate -> {
                    // Only ids are kept, and the set drops duplicates. For example, items with ids
                    // a, b, a give {a, b}.
                    val newArticles = event.new.computedItems.map { item -> item.id }.toSet()
                    statePublisher.onNext(newArticles)
                }
            }
        }.disposeIn(disposeBag)
    }

    private fun toastTextFromFailure(error: Failure): String? {
        // The message has two parts, what failed and why. A failed Add with a NetworkError gives
        // the save-failed text, a space, then the network-error reason.
        val failureString = when (error.operation) {
            Operation.GetAll -> {
                // No toast is shown for GetAll when there is a network error.
                if (error is Failure.NetworkError) {
                    return null
                }
                localeContext.getString(R.string.ui_news_saved_articles_retrieval_failed)
            }
            is Operation.Add -> localeContext.getString(R.string.ui_news_saved_articles_save_failed)
            is Operation.Delete -> localeContext.getString(R.string.ui_news_saved_articles_removal_failed)
        }

        val reasonString = when (error) {
            is Failure.TooManyOperations -> localeContext.getString(R.string.ui_news_saved_articles_reason_busy)
            is Failure.NetworkError -> localeContext.getString(R.string.ui_news_saved_articles_reason_network_error)
            else -> localeContext.getString(R.string.ui_news_saved_articles_reason_internal_error)
        }

        return "$failureString $reasonString"
    }

    /**
     * Removes an article from the saved state.
     */
    fun forgetArticle(publisherId: String) {
        // Empty or whitespace-only ids return without calling the service.
        if (publisherId.isBlank()) {
            return
        }
        listApiService.delete(publisherId)
    }

    /**
     * Save an article.
     */
    fun saveArticle(publisherId: String) {
        if (publisherId.isBlank()) {
            return
        }
        listApiService.add(publisherId)
    }

    /**
     * Toggles the saved state of an article.
     */
    fun toggleArticle(publisherId: String) {
        if (publisherId.isBlank()) {
            return
        }
        // The set only changes when a StateUpdate arrives. Two quick toggles before that can
        // therefore both pick the same operation. A null set counts as not saved, so the article
        // is saved.
        if (articles.value?.contains(publisherId) == true) {
            forgetArticle(publisherId)
        } else {
            saveArticle(publisherId)
        }
    }

    /**
     * Ensure the articles list is up-to-date
     */
    fun update() {
        listApiService.update()
    }
}

package fi.selbenix.maggio.library.books

import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.maggio.library.Provider
import io.reactivex.Single

/** The app's book library as StandaloneApp published it. */
object BooksGateway {
    /** The controller, null while none is published or when books are not configured. */
    fun bookLibraryController(): BookLibraryController? = Provider.bookLibraryController.get()

    /** Waits until StandaloneApp has decided on books, then tells whether there is a library. */
    fun hasBookLibraryControllerSingle(): Single<Boolean> = Provider.bookLibraryController.single.map { it.value != null }
}

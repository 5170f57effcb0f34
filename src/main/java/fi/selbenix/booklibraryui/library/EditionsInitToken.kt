package fi.selbenix.booklibraryui.library

import io.reactivex.Completable

/** Tells the book library when the e-editions it shows are ready to be used. */
class EditionsInitToken private constructor(val ready: Completable) {
    companion object {
        /** For an Editions instance that has already been initialised. */
        @JvmStatic
        fun completed() = EditionsInitToken(Completable.complete())
    }
}

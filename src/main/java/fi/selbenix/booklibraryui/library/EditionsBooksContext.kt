package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.analytics.EditionsEventLogger
import fi.selbenix.editions.Editions

/** The e-editions the book library shows beside its books, with the logger of their events. */
class EditionsBooksContext(val editions: Editions, val initToken: EditionsInitToken, val eventLogger: EditionsEventLogger)

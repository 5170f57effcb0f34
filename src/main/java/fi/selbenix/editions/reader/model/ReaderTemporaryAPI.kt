package fi.selbenix.editions.reader.model

/** Marks reader types whose shape may still change. */
annotation class ReaderTemporaryAPI

package fi.selbenix.booklibraryui

/** The host's way of opening books, handed to [BookLibraryController]. */
interface BookOpening

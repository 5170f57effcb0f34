package fi.selbenix.booklibraryui

/** The host's icons for the library's category (section) list, handed to [BookLibraryController]. */
interface CategoryListIconProvider

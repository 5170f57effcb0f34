package fi.selbenix.booklibraryui

/** The host's replacements of library UI components by data binding id, handed to [BookLibraryController]. */
interface BindingOverrideAdapterFactory

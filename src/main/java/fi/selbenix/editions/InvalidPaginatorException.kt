package fi.selbenix.editions

/**
 * Exception class that can be thrown when creating a paginator for Editions
 */
class InvalidPaginatorException : Exception()

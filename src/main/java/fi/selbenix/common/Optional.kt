package fi.selbenix.common

/** Carries a value that may be null through APIs (Rx) that don't accept null. */
data class Optional<T>(val value: T?)

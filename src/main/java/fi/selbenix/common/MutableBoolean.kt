package fi.selbenix.common

/** A boolean that lambdas and inner classes can change. */
class MutableBoolean(var value: Boolean)

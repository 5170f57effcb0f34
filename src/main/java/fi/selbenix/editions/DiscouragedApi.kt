package fi.selbenix.editions

/** Marks SDK API that hosts should not call directly; `Richie` sets the SDK up instead. */
@MustBeDocumented
annotation class DiscouragedApi

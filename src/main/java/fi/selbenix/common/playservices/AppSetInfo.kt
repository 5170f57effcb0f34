package fi.selbenix.common.playservices

/** The app set ID of Google Play services; null when it can't be had (no Play services). */
data class AppSetInfo(val identifier: String?)

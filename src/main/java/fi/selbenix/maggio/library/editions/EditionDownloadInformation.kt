package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.Edition

enum class EditionDownloadState { DOWNLOADING, PREPARING_FOR_PRESENTATION, CANCELLED }

/** A download as the screens show it; [progress] is -1 while unknown. */
data class EditionDownloadInformation(
    val edition: Edition,
    val progress: Float,
    val state: EditionDownloadState,
    val pageToOpen: Int? = null,
    val cancel: () -> Unit,
)

data class OpenEditionRequest(val edition: Edition, val pageToOpen: Int?)

data class ErrorResult(val edition: Edition, val error: Throwable?)

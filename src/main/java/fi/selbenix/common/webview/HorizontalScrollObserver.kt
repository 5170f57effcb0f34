package fi.selbenix.common.webview

import kotlinx.coroutines.flow.Flow

/** A web view that tells whether the page lets an outer swiper scroll horizontally. */
interface HorizontalScrollObserver {
    val allowHorizontalScroll: Flow<Boolean>
}

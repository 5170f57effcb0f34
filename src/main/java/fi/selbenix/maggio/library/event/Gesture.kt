package fi.selbenix.maggio.library.event

/** How the user moved to an article, as analytics names it. */
enum class Gesture(val value: String) {
    TAP("tap"),
    LEFT_SWIPE("left_swipe"),
    RIGHT_SWIPE("right_swipe"),
}

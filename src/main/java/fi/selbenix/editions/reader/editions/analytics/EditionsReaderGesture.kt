/*
 * Each gesture pairs with a fixed lowercase description string.
 */
package fi.selbenix.editions.reader.editions.analytics

enum class EditionsReaderGesture(val description: String) {
    Pinch("pinch"),
    LeftSwipe("leftswipe"),
    RightSwipe("rightswipe"),
    Tap("tap"),
    None("none")
}

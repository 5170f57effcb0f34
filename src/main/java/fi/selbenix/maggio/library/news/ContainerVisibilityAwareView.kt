package fi.selbenix.maggio.library.news

/** A view told when the list or page holding it comes into view or leaves it. */
interface ContainerVisibilityAwareView {
    fun onContainerAppear()
    fun onContainerDisappear()
}

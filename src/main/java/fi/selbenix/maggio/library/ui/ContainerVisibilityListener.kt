/*
 * Two callbacks: a container appeared, or it disappeared.
 */
package fi.selbenix.maggio.library.ui

interface ContainerVisibilityListener {
    fun onContainerAppeared()
    fun onContainerDisappeared()
}

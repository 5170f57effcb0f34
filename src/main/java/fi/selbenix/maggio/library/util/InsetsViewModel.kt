/*
 * Keeps the latest window insets in a ViewModel and exposes them as a read-only StateFlow that
 * starts at, and resets to, Insets.NONE. Setting a value equal to the current one emits nothing.
 */
package fi.selbenix.maggio.library.util

import androidx.core.graphics.Insets
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class InsetsViewModel : ViewModel() {
    private val _insets : MutableStateFlow<Insets> = MutableStateFlow(Insets.NONE)
    val insets : StateFlow<Insets> = _insets.asStateFlow()

    fun setInsets(insets : Insets) {
        _insets.value = insets
    }

    fun clear() {
        _insets.value = Insets.NONE
    }
}

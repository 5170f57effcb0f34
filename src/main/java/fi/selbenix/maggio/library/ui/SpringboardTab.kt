package fi.selbenix.maggio.library.ui

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A tab that a springboard product leads to: its identifier and the product tags it shows. */
@Parcelize
data class SpringboardTab(val identifier: String, val productTags: Array<String>) : Parcelable

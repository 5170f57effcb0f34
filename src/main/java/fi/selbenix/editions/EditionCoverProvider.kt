package fi.selbenix.editions

import android.graphics.Bitmap
import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.Cancelable

interface EditionCoverBitmapProvider {
    /**
     * Delivers the cover scaled to fit in [size] on the main thread, or an error.
     */
    fun coverBitmapForEdition(edition: Edition, size: IntSize, callback: (Bitmap?, Throwable?) -> Unit): Cancelable
}

interface EditionCoverProvider : EditionCoverBitmapProvider

package fi.selbenix.ads

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import androidx.appcompat.widget.AppCompatImageView
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * The image loads from init, so decoding starts as soon as the layer is built.
 */
@SuppressLint("ViewConstructor")
internal open class BaseImageLayer(context: Context, imageFile: File) : AppCompatImageView(context, null), NativeContentLayer {
    private var loadJob: Job? = null

    init {
        loadImage(imageFile)
    }

    private fun loadImage(imageFile: File): Job {
        val job = launchWithOuterScope(Scopes.main) {
            // decode off the main thread, then show the bitmap; on the one file-system thread, as the
            // host's native decoder aborts the process when its first file decodes run at once
            val bitmap = withContext(ExecutorPool.fsExecutor.asCoroutineDispatcher()) {
                BitmapFactory.decodeFile(imageFile.absolutePath)
            }
            setImageBitmap(bitmap)
        }

        // Kept so dispose can cancel a decode that is still running.
        loadJob = job

        return job
    }

    override fun dispose() {
        // Clearing the drawable before cancelling drops the shown bitmap, and cancelling keeps a
        // late decode from setting a new one.
        setImageDrawable(null)
        loadJob?.cancel()
        loadJob = null
    }
}

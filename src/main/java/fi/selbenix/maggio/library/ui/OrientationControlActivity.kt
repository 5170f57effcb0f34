package fi.selbenix.maggio.library.ui

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import fi.selbenix.maggio.library.standalone.R

/**
 * Phones keep the library in portrait; tablets, and screens that ask for it (the article reader,
 * photo gallery), follow the device.
 */
open class OrientationControlActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setDefaultOrientationSupport()
    }

    fun hideActionBar() {
        supportActionBar?.hide()
    }

    fun enableFullOrientationSupport() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    }

    fun setDefaultOrientationSupport() {
        requestedOrientation = if (resources.getBoolean(R.bool.is_compact_layout)) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        }
    }
}

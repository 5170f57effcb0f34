/*
 * Lets a WebView file input take images or videos, either picked as content or shot with the
 * camera, and returns the chosen uri to the page. showMediaChooserIfSupported keeps only image and
 * video accept types and stores them with the WebView callback. Before Android R it may first ask
 * for storage write permission, and the permission result then opens the chooser. The chooser
 * pairs a content selection intent with an optional camera intent that writes into a new
 * MediaStore entry. handleActivityResult answers the stored callback, clears the shared state and
 * deletes the camera entry when it was not used.
 */
package fi.selbenix.maggio.library.ui

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity.RESULT_OK
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.Intent.ACTION_CHOOSER
import android.content.Intent.ACTION_GET_CONTENT
import android.content.Intent.CATEGORY_OPENABLE
import android.content.Intent.EXTRA_INITIAL_INTENTS
import android.content.Intent.EXTRA_INTENT
import android.content.Intent.EXTRA_MIME_TYPES
import android.content.Intent.EXTRA_TITLE
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.provider.MediaStore.ACTION_IMAGE_CAPTURE
import android.provider.MediaStore.EXTRA_OUTPUT
import android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext

class WebViewMediaUploadHelper(private val fragment: Fragment) {

    private val localeContext: LocaleContext = Provider.static.localeContext

    private val webViewUploadSupportedMimeTypes = arrayOf("image/", "video/")
    /**
     * Set only while a request is pending, and showMediaChooser launches nothing while it is null.
     */
    private var filteredAcceptTypes: List<String>? = null
    /**
     * The WebView callback waiting for an answer; each ending of a request answers it and sets it
     * to null so it is not answered twice.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * MediaStore entry made for a camera capture, removed after the result unless it is the uri
     * handed back.
     */
    private var photoUploadUri: Uri? = null

    /**
     * Both launchers are registered when the helper is constructed, because
     * registerForActivityResult has to be called before the fragment is created.
     */
    private val activityResultLauncher = fragment.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { activityResult ->
        handleActivityResult(activityResult)
    }

    private val writePermissionLauncher = fragment.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val context = fragment.context ?: return@registerForActivityResult

        if (granted) {
            showMediaChooser(context)
        } else {
            Toast.makeText(
                context,
                localeContext.getString(R.string.ui_web_view_media_upload_permission_not_granted),
                Toast.LENGTH_LONG
            ).show()
            // Answering null tells the WebView that no file was chosen, so the page can ask again.
            fileUploadCallback?.onReceiveValue(null)
            fileUploadCallback = null
            filteredAcceptTypes = null
        }
    }

    /**
     * Show the appropriate media chooser(s) according to the accept types provided, if supported.
     *
     * @return true if the chooser was shown (if needed, after asking for the necessary permission), false otherwise.
     */
    fun showMediaChooserIfSupported(
        context: Context,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        // An earlier request still waiting is answered with null first, so its callback is not
        // left open.
        fileUploadCallback?.onReceiveValue(null)
        fileUploadCallback = null

        fileChooserParams?.acceptTypes?.let { acceptTypes ->
            val filteredAcceptTypes = arrayListOf<String>()
            for (acceptType in acceptTypes) {
                for (supportedType in webViewUploadSupportedMimeTypes) {
                    if (acceptType.startsWith(supportedType)) {
                        filteredAcceptTypes += acceptType
                        break
                    }
                }
            }

            // With no image or video type nothing is stored and filePathCallback is not answered
            // here.
            if (filteredAcceptTypes.isEmpty()) return false

            this.filteredAcceptTypes = filteredAcceptTypes
            fileUploadCallback = filePathCallback

            // When a permission request is launched, the chooser opens later from the permission
            // result. On denial a toast is shown and the stored callback is answered with null.
            if (!requestWritePermissionIfNeededAndContinue(context)) {
                showMediaChooser(context)
            }

            // Also true when only the permission request was launched, because the chooser follows
            // from its result.
            return true
        }

        // Reached when the params or their accept types are null.
        return false
    }

    /**
     * If needed, will request permission to update Files and Media and return true.
     */
    private fun requestWritePermissionIfNeededAndContinue(context: Context): Boolean {
        // From Android R on no permission is asked for and the chooser opens at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return false
        }

        // Returns true only after launching the request, which hands over to
        // writePermissionLauncher.
        if (ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE) != PERMISSION_GRANTED) {
            writePermissionLauncher.launch(WRITE_EXTERNAL_STORAGE)
            return true
        }

        return false
    }

    private fun showMediaChooser(context: Context) {
        // State cleared by a denial or an earlier result means there is nothing left to show.
        val filteredAcceptTypes = filteredAcceptTypes ?: return
        val cameraIntent = cameraIntent(context)
        val contentSelectionIntent = contentSelectionIntent(filteredAcceptTypes)
        val chooserIntent = chooserIntent(cameraIntent, contentSelectionIntent)

        activityResultLauncher.launch(chooserIntent)
    }

    private fun chooserIntent(cameraIntent: Intent?, contentSelectionIntent: Intent) =
        Intent(ACTION_CHOOSER).apply {
            putExtra(EXTRA_INTENT, contentSelectionIntent)
            putExtra(EXTRA_TITLE, localeContext.getString(R.string.ui_web_view_media_upload))
            // When no camera app resolves, the array is empty and the chooser offers only the
            // content pickers.
            val extras: Array<Parcelable> = if (cameraIntent != null) arrayOf(cameraIntent) else arrayOf()
            putExtra(EXTRA_INITIAL_INTENTS, extras)
        }

    private fun contentSelectionIntent(filteredAcceptTypes: List<String>) =
        Intent(ACTION_GET_CONTENT).apply {
            addCategory(CATEGORY_OPENABLE)
            // The first type becomes the intent type and, with more than one, all go to
            // EXTRA_MIME_TYPES. For example, ["image/png", "video/mp4"] gives type "image/png" and
            // extra ["image/png", "video/mp4"].
            type = filteredAcceptTypes[0]
            if (filteredAcceptTypes.size > 1) {
                val extra = filteredAcceptTypes
                putExtra(EXTRA_MIME_TYPES, extra.toTypedArray())
            }
        }

    /**
     * A MediaStore row is inserted only when a camera activity resolves, and its uri replaces
     * photoUploadUri; the camera writes the photo there through EXTRA_OUTPUT.
     */
    private fun cameraIntent(context: Context) =
        Intent(ACTION_IMAGE_CAPTURE).takeIf { it.resolveActivity(context.packageManager) != null }
            ?.also { intent ->
                photoUploadUri = context.contentResolver.insert(
                    EXTERNAL_CONTENT_URI,
                    ContentValues()
                )
                intent.putExtra(EXTRA_OUTPUT, photoUploadUri)
            }

    private fun handleActivityResult(activityResult: ActivityResult) {
        // Reads the picked uri back from the string form of the result data.
        fun ActivityResult.paresContentSelectionResult() = data?.dataString?.let(Uri::parse)

        // Any result other than RESULT_OK answers the callback with null.
        val results = if (activityResult.resultCode == RESULT_OK) {
            // Without a result uri, the upload is the camera photo written to photoUploadUri.
            if (activityResult.data?.data == null) {
                photoUploadUri?.let { arrayOf(it) }
            } else {
                activityResult.paresContentSelectionResult()?.let { arrayOf(it) }
            }
        } else {
            null
        }

        fileUploadCallback?.onReceiveValue(results)
        fileUploadCallback = null
        filteredAcceptTypes = null
        // The inserted camera entry is deleted when it is not among the results, for example after
        // a gallery pick or a cancel.
        photoUploadUri?.takeIf { results?.contains(it) != true }?.let { uri ->
            fragment.context?.contentResolver?.delete(uri, null, null)
        }
        photoUploadUri = null
    }

}

/*
 * Shows a list of NewsPhoto in a swipeable ViewPager with a "n/size" counter, a toolbar, a close
 * button and per-page captions, and reports gallery analytics. onCreate reads everything from the
 * Bundle built by newInstance and sends the open and first-view events. It also registers a
 * back-stack listener that sends the close event once the fragment leaves the activity's fragment
 * manager. Page changes update the counter, reset zoom on the pager's child views and send a view
 * event. Callbacks from the adapter toggle the decorations and fade the background and toolbar
 * while zooming.
 */
package fi.selbenix.maggio.library.news.photogallery

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.BackEventCompat
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.analytics.analyticsParametersFromArticleFeedArticle
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.OrientationControlActivity
import kotlin.math.max

@SuppressLint("SetTextI18n")
class PhotoGalleryFragment : Fragment() {

    private val localeContext = Provider.static.localeContext
    private var gallery: ArrayList<NewsPhoto>? = null
    private var startIndex: Int = 0
    /**
     * Starts at 0, which is View.VISIBLE. It is toggled by switchFullImageMode and read by the
     * adapter through a lambda and by the zoom callback.
     */
    private var decorationVisibility: Int = 0
    private var titleTextView: TextView? = null
    private var toolbar: Toolbar? = null
    private var viewPager: ViewPager? = null
    /**
     * Holds the last selected page so onPageSelected can tell the swipe direction. It is seeded
     * with startIndex in onCreate.
     */
    private var previousIndex: Int = -1
    private var orientationControl: OrientationControlActivity? = null
    private var containerArticleId: String = ""
    private var navigationSource: String? = null

    /**
     * Does nothing if the photo, the article attributes or the navigation source is missing, so a
     * malformed argument Bundle silently suppresses the event.
     */
    private fun sendGalleryPhotoViewEvent(photo: NewsPhoto?, gesture: String) {
        if (photo == null) return
        val articleAttributes = articleAttributes() ?: return
        val navigationSource = navigationSource ?: return
        onGalleryPhotoView(navigationSource, gesture, articleAttributes, photo)
    }

    private fun sendGalleryPhotoViewEvent(gesture: String) =
        sendGalleryPhotoViewEvent(currentPhoto(), gesture)

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    private fun articleAttributes(): Map<String, Any>? {
        val arguments = arguments ?: return null
        val attributesJson = if (Build.VERSION.SDK_INT >= 33) {
            arguments.getSerializable(CONTAINER_ARTICLE_ATTRIBUTES, String::class.java)
        } else {
            arguments.getSerializable(CONTAINER_ARTICLE_ATTRIBUTES) as? String
        } ?: return null
        return ObjectMapper().readValue(attributesJson, HashMap::class.java) as? Map<String, Any>
    }

    /**
     * Pops through the last fragment presenter and then restores the activity's default
     * orientation handling, undoing what onAttach enabled.
     */
    private fun close() {
        Provider.fragmentPresenter.last { presenter -> presenter?.popFragment() }
        orientationControl?.setDefaultOrientationSupport()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Full orientation support is enabled only when the host activity implements
        // OrientationControlActivity. Both close paths turn it back to the default.
        if (activity is OrientationControlActivity) {
            orientationControl = activity as OrientationControlActivity
            orientationControl!!.enableFullOrientationSupport()
        }
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gallery = arguments?.let {
            if (Build.VERSION.SDK_INT >= 33) {
                it.getParcelableArrayList(GALLERY_KEY, NewsPhoto::class.java)
            } else {
                it.getParcelableArrayList(GALLERY_KEY)
            }
        }
        startIndex = arguments?.getInt(START_INDEX_KEY) ?: 0
        containerArticleId = arguments?.getString(CONTAINER_ARTICLE_UUID) ?: ""
        navigationSource = arguments?.getString(NAVIGATION_SOURCE) ?: ""
        previousIndex = startIndex
        // A non-null savedInstanceState means the fragment is being recreated, so the open and
        // first-view events are sent only on first creation. The close listener is registered on
        // every onCreate.
        if (savedInstanceState == null) {
            sendGalleryOpenEvent("tap")
            sendGalleryPhotoViewEvent(initialPhoto(), "tap")
        }
        setupSendingGalleryCloseEvent()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a context or a gallery no view is created.
        val context = this.context ?: return null
        val gallery = this.gallery ?: return null

        val rootView = inflater.inflate(R.layout.m_photo_gallery, container, false)

        val closeButton = rootView.findViewById<Button>(R.id.m_photo_gallery_close_button).apply {
            text = localeContext.getString(R.string.ui_close_button)
            setOnClickListener { this@PhotoGalleryFragment.close() }
        }
        titleTextView = rootView.findViewById<TextView>(R.id.m_photo_gallery_count_indicator)?.apply {
            // startIndex is 0-based but shown 1-based: startIndex 2 in a gallery of 5 shows "3/5".
            text = startIndex.inc().toString() + "/" + gallery.size.toString()
        }

        toolbar = rootView.findViewById(R.id.m_photo_gallery_toolbar)
        viewPager = rootView.findViewById(R.id.m_photo_gallery_view_pager)
        viewPager?.apply {
            offscreenPageLimit = 1
            addOnPageChangeListener(
            object : ViewPager.OnPageChangeListener {
                override fun onPageSelected(position: Int) {
                    updateUI(position)
                    // Moving to a higher index counts as a left swipe: previousIndex 1 to position
                    // 2 gives LEFT_SWIPE. Any other change, including the same position, gives
                    // RIGHT_SWIPE.
                    val gesture = if (previousIndex < position) Gesture.LEFT_SWIPE.value else Gesture.RIGHT_SWIPE.value
                    previousIndex = position
                    sendGalleryPhotoViewEvent(gesture)
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                override fun onPageScrollStateChanged(state: Int) = Unit
            })
            // Adapter callbacks in order: a tap toggles full-image mode, a supplier returns the
            // current decoration flag, a dismiss pops the parent back stack and restores
            // orientation, and the trailing lambda receives the zoom value.
            val photoGalleryAdapter = PhotoGalleryPageAdapter(
                context,
                gallery,
                { switchFullImageMode() },
                { decorationVisibility },
                {
                    try {
                        parentFragmentManager.popBackStack()
                        orientationControl?.setDefaultOrientationSupport()
                    } catch (e: Throwable) {
                        Log.warn(e)
                    }
                },
            ) { zoom ->
                val alpha = max(0, 255 - (255 * zoom).toInt())
                viewPager?.setBackgroundColor(alpha shl 24)
                if (decorationVisibility == View.VISIBLE) {
                    toolbar?.alpha = 1.0f - zoom
                }
            }

            adapter = photoGalleryAdapter
            setCurrentItem(startIndex, false)
        }

        return rootView
    }

    /**
     * newInstance clamps startIndex to at least 0, but get still needs it to be below the gallery
     * size.
     */
    private fun initialPhoto(): NewsPhoto? = gallery?.get(startIndex)

    // Invokes the callback once this fragment is no longer in the activity's fragment manager.
    private fun onFragmentDismissed(callback: () -> Unit) {
        activity?.supportFragmentManager?.apply {
            addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
                override fun onBackStackChangeCancelled() {}

                override fun onBackStackChangeCommitted(fragment: Fragment, pop: Boolean) {}

                override fun onBackStackChangeProgressed(backEvent: BackEventCompat) {}

                override fun onBackStackChangeStarted(fragment: Fragment, pop: Boolean) {}

                // The check is on fragment membership rather than on the pop flag. The listener
                // removes itself after the first match, so the callback runs at most once.
                override fun onBackStackChanged() {
                    if (!this@apply.fragments.contains(this@PhotoGalleryFragment)) {
                        callback.invoke()
                        removeOnBackStackChangedListener(this)
                    }
                }
            })
        }
    }

    private fun resetZoom() {
        val gallery = this.gallery ?: return
        // getChildAt indexes the pager's current child views, not page positions. It returns null
        // past the last child, so looping to the gallery size covers the few pages that are kept
        // alive.
        for (index in 0 until gallery.count()) {
            viewPager?.getChildAt(index)?.let { child ->
                val photoView = child.findViewById<ZoomImageView>(R.id.m_gallery_photo)
                if (photoView.currentZoom > 1.0f) {
                    photoView.resetZoom()
                }
            }
        }
    }

    private fun sendGalleryCloseEvent() {
        val containerArticleAttributes = articleAttributes() ?: return
        // The close event reports the page shown at dismissal, not the starting photo, always with
        // gesture "tap".
        val photo = currentPhoto() ?: return
        val navigationSource = navigationSource ?: return
        onGalleryClose(navigationSource, "tap", containerArticleAttributes, photo)
    }

    private fun sendGalleryOpenEvent(gesture: String) {
        val containerArticleAttributes  =  articleAttributes() ?: return
        val photo = initialPhoto() ?: return
        val navigationSource = navigationSource ?: return
        onGalleryOpen(navigationSource, gesture, containerArticleAttributes, photo)
    }

    private fun setupSendingGalleryCloseEvent() =
        onFragmentDismissed { sendGalleryCloseEvent() }

    private fun switchFullImageMode() {
        val size = gallery?.size ?: 0
        // The target alpha comes from the old state: visible decorations fade to 0 and the flag
        // becomes GONE, otherwise they fade back to 1. Only alpha is animated, and the flag is not
        // applied to any view's visibility here.
        val colorFilterAlpha = if (decorationVisibility == View.VISIBLE) 0f else 1f
        decorationVisibility = if (decorationVisibility == View.VISIBLE) View.GONE else View.VISIBLE
        toolbar?.let {
            it.clearAnimation()
            it.animate().setDuration(250).alpha(colorFilterAlpha)
        }
        for (index in 0 until size) {
            viewPager?.getChildAt(index)?.let { child ->
                val captionContainer = child.findViewById<FrameLayout>(R.id.m_gallery_photo_caption_container)
                captionContainer.clearAnimation()
                captionContainer.animate().setDuration(250).alpha(colorFilterAlpha)
            }
        }
    }

    private fun updateUI(currentPosition: Int) {
        val size = gallery?.size ?: return
        titleTextView?.text = (currentPosition + 1).toString() + "/" + size.toString()
        resetZoom()
    }

    private fun currentPhoto(): NewsPhoto? {
        // -1 when there is no pager, so this returns null rather than indexing out of range.
        val currentPosition = viewPager?.currentItem ?: -1
        val gallerySize = gallery?.size ?: 0
        return if (currentPosition in 0 until gallerySize) {
            gallery?.get(currentPosition)
        } else {
            null
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The zoom reset runs 50 ms later on the main looper instead of inside the configuration
        // callback.
        Handler(Looper.getMainLooper()).postDelayed({ resetZoom() }, 50)
    }

    companion object {
        const val GALLERY_KEY = "GALLERY_KEY"
        const val START_INDEX_KEY = "START_INDEX_KEY"
        const val CONTAINER_ARTICLE_UUID = "CONTAINER_ARTICLE_UUID"
        const val CONTAINER_ARTICLE_ATTRIBUTES = "CONTAINER_ARTICLE_ATTRIBUTES"
        const val NAVIGATION_SOURCE = "NAVIGATION_SOURCE"

        /**
         * The photos are put into a fresh ArrayList and negative start indexes become 0. The
         * article's analytics parameters get a "Section" entry and are stored as a Gson JSON
         * string, which articleAttributes parses back.
         */
        fun newInstance(gallery: ArrayList<NewsPhoto>, startIndex: Int, containerArticle: NewsArticleFeedArticle, section: String, navigationSource: String): PhotoGalleryFragment =
            PhotoGalleryFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList(GALLERY_KEY, ArrayList(gallery))
                    putInt(START_INDEX_KEY, max(0, startIndex))
                    putString(CONTAINER_ARTICLE_UUID, containerArticle.uuid().toString())
                    analyticsParametersFromArticleFeedArticle(containerArticle).toMutableMap().let { articleAttributes ->
                        articleAttributes["Section"] = section
                        putSerializable(CONTAINER_ARTICLE_ATTRIBUTES, Gson().toJson(articleAttributes))
                    }
                    putString(NAVIGATION_SOURCE, navigationSource)
                }
        }
    }
}

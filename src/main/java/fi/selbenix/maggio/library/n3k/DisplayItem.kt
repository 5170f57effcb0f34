package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable
import android.text.SpannableString
import fi.selbenix.common.appconfig.n3k.ChildLayout
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.appconfig.n3k.LayoutNode
import fi.selbenix.maggio.library.news.ArticleImageMetadata

/**
 * An evaluated layout node, ready to show: its size (in points), what it draws and its tap
 * targets. node is the spec node it came from (its x / y are evaluated when it is placed).
 */
sealed class DisplayItem {
    abstract val id: String?
    abstract val size: Size
    abstract val node: LayoutNode?
    abstract val tapTargets: List<Any>

    val nodeId: String?
        get() = id

    data class Text(
        override val id: String?,
        override val size: Size,
        override val node: LayoutNode?,
        override val tapTargets: List<Any>,
        val padding: EdgeInsets,
        val textFirstBaseline: Double,
        val textLastBaseline: Double,
        /** Extra space between lines, in pixels. */
        val lineSpacing: Double,
        val lineHeightMultiplier: Double,
        /** In ems. */
        val letterSpacing: Double,
        val spannableString: SpannableString,
        val backgroundColor: DisplayColorVariants,
    ) : DisplayItem()

    data class Image(
        override val id: String?,
        override val size: Size,
        override val node: LayoutNode?,
        override val tapTargets: List<Any>,
        /** The placeholder shown because there was no image for the item; null for a real image. */
        val image: Any?,
        val content: ImageContent,
        val metadata: ArticleImageMetadata?,
        val mode: ImageNode.Mode,
        val imageCrop: ImageNode.Crop,
        val backgroundColor: DisplayColorVariants,
    ) : DisplayItem() {
        sealed class ImageContent {
            data class URL(val url: java.net.URL) : ImageContent()
            data class Image(val image: Drawable) : ImageContent()
        }
    }

    data class Rectangle(
        override val id: String?,
        override val size: Size,
        override val node: LayoutNode?,
        override val tapTargets: List<Any>,
        val background: Background,
    ) : DisplayItem() {
        sealed class Background {
            data class Gradient(val gradient: DisplayGradient) : Background()
            data class Color(val color: DisplayColorVariants) : Background()
        }
    }

    data class Styling(
        override val id: String?,
        override val size: Size,
        override val node: LayoutNode?,
        override val tapTargets: List<Any>,
        val children: List<DisplayItem>,
        val anchor: String?,
        val padding: EdgeInsets?,
        val backgroundColor: DisplayColorVariants,
        val borderColor: DisplayColorVariants?,
        val borderWidth: Double?,
        val cornerRadius: Double,
        val shadow: Shadow?,
        val scrollBackground: DisplayColorVariants?,
        val rowScrollEnabled: Boolean,
        val childLayout: ChildLayout,
        val spacing: Double,
    ) : DisplayItem() {
        data class Shadow(val radius: Double)
    }

    data class Video(
        override val id: String?,
        override val size: Size,
        override val node: LayoutNode?,
        override val tapTargets: List<Any>,
        val content: VideoContent,
        val loop: Boolean,
        val fallbackImages: List<FallbackImage>?,
    ) : DisplayItem() {
        sealed class VideoContent {
            data class URL(val url: java.net.URL) : VideoContent()
        }
    }

    /**
     * Takes no space and draws nothing.
     */
    object Spacer : DisplayItem() {
        override val id: String? = null
        override val size: Size = Size(0.0, 0.0)
        override val node: LayoutNode? = null
        override val tapTargets: List<Any> = emptyList()
    }

    /**
     * An image a video shows while it can't play.
     */
    data class FallbackImage(val content: ImageContent, val blurhash: String?) {
        sealed class ImageContent {
            data class Image(val image: Drawable) : ImageContent()
            data class URL(val url: java.net.URL) : ImageContent()
        }
    }
}

data class DisplayGradient(
    val startPoint: LayoutPoint,
    val endPoint: LayoutPoint,
    val type: DisplayGradientType,
    val colors: List<DisplayColorVariants>,
    val locations: List<Double>,
)

package fi.selbenix.maggio.library.n3k

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import fi.selbenix.maggio.library.news.NewsArticle
import java.util.concurrent.ConcurrentHashMap

/**
 * A list seen by expressions: indexable, with its count.
 */
class EvaluationNamespaceCollectionWrapper(val collection: List<Any>) : EvaluationNamespace {
    override fun get(name: String): Any? = when (name) {
        "count" -> collection.size
        else -> null
    }
}

/**
 * An article seen by expressions (self.article): its fields by the feed's JSON names, and a few
 * derived ones. As a tap target it opens the article.
 */
class EvaluationNamespaceArticleWrapper(val article: NewsArticle) : EvaluationNamespace {
    override fun get(name: String): Any? = when (name) {
        "publisherId" -> article.publisherId
        "originalIndex" -> article.originalIndex
        "title" -> article.title
        "date" -> article.date
        "layoutStyle" -> article.layoutStyle
        "collectionTitle" -> article.collectionTitle
        "collectionSubtitle" -> article.collectionSubtitle
        "listGroupTitle" -> article.listGroupTitle
        "sectionTitle" -> article.sectionTitle
        "isContentless" -> article.isContentless
        "children" -> article.children?.filterIsInstance<NewsArticle>()?.map { EvaluationNamespaceArticleWrapper(it) }
        else -> article.rawValues?.get(name)
    }
}

/**
 * A text style seen by expressions: usable as a textStyle, or as the base of a template.
 */
class EvaluationNamespaceTextStyleWrapper(val textStyle: DisplayTextStyle) : EvaluationNamespace {
    override fun get(name: String): Any? = when (name) {
        "size" -> textStyle.font.fontDescriptor.size
        "color" -> textStyle.colorVariants
        "alignment" -> textStyle.alignment
        else -> null
    }
}

/**
 * self.assetPackImages: the images of the asset pack by file name.
 */
class EvaluationNamespaceAssetImageLoader(
    private val assetAccess: AssetAccess,
    private val scaler: ValueScaler,
) : EvaluationNamespace {
    private val cache = ConcurrentHashMap<String, Drawable>()

    override fun get(name: String): Any? = cache[name] ?: assetAccess.data(name)?.let { bytes ->
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { bitmap ->
            // The bitmap's density makes its intrinsic size come out in points at this scale.
            bitmap.density = (scaler.screenScale * 160).toInt()
            BitmapDrawable(null, bitmap).also { cache[name] = it }
        }
    }
}

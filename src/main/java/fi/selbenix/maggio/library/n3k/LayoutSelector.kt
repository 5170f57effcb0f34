/*
 * Chooses a layout for one article, title or banner ad by evaluating, in order, the conditional of
 * each candidate in the layout specification. The layout method builds one evaluation context from
 * the given namespace. Each private conditional overload then overlays a self map that exposes the
 * item and the screenLayouter before evaluating. The first candidate whose expression is true
 * wins. An expression that throws is logged and counts as false, so evaluation falls through to
 * later candidates or ends in NotFound.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification

public class LayoutSelector(
  private val layoutSpec: LayoutSpecification,
  private val log: StylingLog,
  private val makeContext: (EvaluationNamespace) -> EvaluationContext,
  private val screenLayouter: ScreenLayouter,
) {
  /**
   * The banner overload exposes the ad info under the key titleInfo, the same key the title
   * overload uses.
   */
  private fun conditional(conditional: ExpressionTreeNode, bannerAdInfo: BannerAdInfo, context: EvaluationContext): Boolean {
    val overlayNamespace = MapNamespace(mapOf(
      "self" to mapOf(
        "titleInfo" to bannerAdInfo,
        "root" to screenLayouter,
      ),
    ))

    val childContext = context.withOverlayNamespace(overlayNamespace)

    return try {
      evaluateConditional(conditional, childContext)
    } catch (error: Exception) {
      log.warn("Error evaluating layout conditional for title", error, mapOf("conditional" to conditional))
      false
    }
  }

  private fun conditional(conditional: ExpressionTreeNode, titleInfo: TitleInfo, context: EvaluationContext): Boolean {
    val overlayNamespace = MapNamespace(mapOf(
      "self" to mapOf(
        "titleInfo" to titleInfo,
        "root" to screenLayouter,
      ),
    ))

    val childContext = context.withOverlayNamespace(overlayNamespace)

    return try {
      evaluateConditional(conditional, childContext)
    } catch (error: Exception) {
      log.warn("Error evaluating layout conditional for title", error, mapOf("conditional" to conditional))
      false
    }
  }

  private fun conditional(conditional: ExpressionTreeNode, articleInfo: ArticleInfo, context: EvaluationContext): Boolean {
    // Articles expose both a wrapped article and the raw articleInfo under self.
    val overlayNamespace = MapNamespace(mapOf(
      "self" to mapOf(
        "article" to EvaluationNamespaceArticleWrapper(articleInfo.article),
        "articleInfo" to articleInfo,
        "root" to screenLayouter,
      ),
    ))

    val childContext = context.withOverlayNamespace(overlayNamespace)

    return try {
      evaluateConditional(conditional, childContext)
    } catch (error: Exception) {
      log.warn("Error evaluating layout conditional for article", error, mapOf("conditional" to conditional))
      false
    }
  }

  fun layout(itemInfo: ItemInfo, namespace: EvaluationNamespace): SelectedLayout {
    // One context is built per call and shared by every conditional check for this item.
    val context = makeContext(namespace)
    return when (itemInfo) {
      is ItemInfo.Article -> {
        // The ignore conditional is checked before any article layout, so a true result returns
        // Ignore even if a layout would match. A null or throwing ignore conditional never
        // ignores.
        if (layoutSpec.ignoreArticles != null && conditional(layoutSpec.ignoreArticles!!, itemInfo.info, context)) {
          // The layout specification's ignore conditional matches this article
          return SelectedLayout.Ignore
        }
        // firstOrNull stops at the first match, so the order of articleLayouts sets priority and
        // later conditionals are not evaluated.
        val articleLayout = layoutSpec.articleLayouts.firstOrNull {
          conditional(it.conditional, itemInfo.info, context)
        }
        return if (articleLayout != null) {
          SelectedLayout.Layout(articleLayout)
        } else {
          SelectedLayout.NotFound
        }
      }

      is ItemInfo.Title -> {
        // Titles have no ignore check. An empty titleLayouts list, or one with no match, gives
        // NotFound.
        val titleLayout = layoutSpec.titleLayouts.firstOrNull {
          conditional(it.conditional, itemInfo.info, context)
        }
        return if (titleLayout != null) {
          SelectedLayout.Layout(titleLayout)
        } else {
          SelectedLayout.NotFound
        }
      }

      is ItemInfo.BannerAd -> {
        // Banner ads pick from bannerLayouts with the same first-match rule.
        val titleLayout = layoutSpec.bannerLayouts.firstOrNull {
          conditional(it.conditional, itemInfo.info, context)
        }
        return if (titleLayout != null) {
          SelectedLayout.Layout(titleLayout)
        } else {
          SelectedLayout.NotFound
        }
      }
    }
  }
}

/*
 * Pads the top bar by the top inset so its content clears that edge.
 */
package fi.selbenix.maggio.library.news

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.updatePadding

public class NewsArticleFragmentOnCreateView4(
    private val topBar: View
) : suspend (Insets) -> Unit {
    public override suspend fun invoke(insets: Insets) {
        // Only the top padding changes; updatePadding keeps the other sides as they were.
        topBar.updatePadding(top = insets.top);
    }
}

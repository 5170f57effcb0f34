/*
 * Binds the article top bar layout, whose root linear layout holds a back image button, a close
 * button, a share image button and a title text view. inflate builds the tree and passes it to
 * bind. bind fills each field from a lookup under the root and, if any child is missing, throws
 * with the first absent id. The container field is not looked up at all: it is the root itself, so
 * it and getRoot return one object.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

@SuppressWarnings("rawtypes")
public final class MArticlesTopBarContentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView; bind takes it by casting the root rather than from an id lookup.
   */
  @NonNull
  public final LinearLayout mArticlesTopBarContainer;

  @NonNull
  public final ImageButton mArticlesTopScrollBarBackButton;

  @NonNull
  public final Button mArticlesTopScrollBarCloseButton;

  @NonNull
  public final ImageButton mArticlesTopScrollBarShareArticleButton;

  @NonNull
  public final TextView mArticlesTopScrollBarTitle;

  private MArticlesTopBarContentBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout mArticlesTopBarContainer,
      @NonNull ImageButton mArticlesTopScrollBarBackButton,
      @NonNull Button mArticlesTopScrollBarCloseButton,
      @NonNull ImageButton mArticlesTopScrollBarShareArticleButton,
      @NonNull TextView mArticlesTopScrollBarTitle) {
    this.rootView = rootView;
    this.mArticlesTopBarContainer = mArticlesTopBarContainer;
    this.mArticlesTopScrollBarBackButton = mArticlesTopScrollBarBackButton;
    this.mArticlesTopScrollBarCloseButton = mArticlesTopScrollBarCloseButton;
    this.mArticlesTopScrollBarShareArticleButton = mArticlesTopScrollBarShareArticleButton;
    this.mArticlesTopScrollBarTitle = mArticlesTopScrollBarTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MArticlesTopBarContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MArticlesTopBarContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false, inflate returns the layout root itself even when a parent is given for layout
    // parameters. addView then attaches it only on request.
    View root = inflater.inflate(R.layout.m_articles_top_bar_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MArticlesTopBarContentBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; on a miss, id holds the missing view's id.
    int id;
    missingId: {
      // A root that is not a LinearLayout fails here with ClassCastException before any id is
      // assigned, so that case never reaches the missing-view message.
      LinearLayout mArticlesTopBarContainer = (LinearLayout) rootView;

      // id is assigned before every break, which keeps it definitely assigned where the code after
      // the block reads it. A new lookup must follow the same pattern to compile.
      id = R.id.m_articles_top_scroll_bar_back_button;
      ImageButton mArticlesTopScrollBarBackButton =
          (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (mArticlesTopScrollBarBackButton == null) {
        break missingId;
      }

      id = R.id.m_articles_top_scroll_bar_close_button;
      Button mArticlesTopScrollBarCloseButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (mArticlesTopScrollBarCloseButton == null) {
        break missingId;
      }

      id = R.id.m_articles_top_scroll_bar_share_article_button;
      ImageButton mArticlesTopScrollBarShareArticleButton =
          (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (mArticlesTopScrollBarShareArticleButton == null) {
        break missingId;
      }

      id = R.id.m_articles_top_scroll_bar_title;
      TextView mArticlesTopScrollBarTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mArticlesTopScrollBarTitle == null) {
        break missingId;
      }

      return new MArticlesTopBarContentBinding((LinearLayout) rootView, mArticlesTopBarContainer,
          mArticlesTopScrollBarBackButton, mArticlesTopScrollBarCloseButton,
          mArticlesTopScrollBarShareArticleButton, mArticlesTopScrollBarTitle);
    }
    // getResourceName turns the int id back into its package:id/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

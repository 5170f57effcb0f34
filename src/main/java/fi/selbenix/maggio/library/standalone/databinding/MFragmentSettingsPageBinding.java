/*
 * Holds typed references to the settings page layout's root LinearLayout and its busy overlay,
 * close button, list and toolbar, so callers reach them without their own view lookups. The
 * inflate overloads build the tree from R.layout.m_fragment_settings_page and pass it to bind,
 * which checks each required child and fails at the first missing one. Only bind calls the private
 * constructor, so every field of an instance is non-null.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentSettingsPageBinding {
    private final LinearLayout rootView;
    public final FrameLayout settingsBusyView;
    public final Button settingsCloseButton;
    public final RecyclerView settingsRecyclerView;
    public final LinearLayout settingsToolbar;

    public static MFragmentSettingsPageBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public View getRoot() {
        return getRootView();
    }

    public static MFragmentSettingsPageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false, so the inflater uses parent only for layout params;
        // attaching happens below, and parent must be non-null whenever attachToParent is true or
        // addView throws.
        View root = inflater.inflate(R.layout.m_fragment_settings_page, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public LinearLayout getRootView() {
        return this.rootView;
    }

    private MFragmentSettingsPageBinding(LinearLayout rootView, FrameLayout settingsBusyView, Button settingsCloseButton, RecyclerView settingsRecyclerView, LinearLayout settingsToolbar) {
        this.rootView = rootView;
        this.settingsBusyView = settingsBusyView;
        this.settingsCloseButton = settingsCloseButton;
        this.settingsRecyclerView = settingsRecyclerView;
        this.settingsToolbar = settingsToolbar;
    }

    public static MFragmentSettingsPageBinding bind(View rootView) {
        // i is updated before each lookup, so on failure it holds the id that returned null: if
        // the busy view is found but the close button is not, the message names
        // settings_close_button.
        int i = R.id.settings_busy_view;
        FrameLayout frameLayout = (FrameLayout) ViewBindings.findChildViewById(rootView, i);
        if (frameLayout != null) {
            i = R.id.settings_close_button;
            Button button = (Button) ViewBindings.findChildViewById(rootView, i);
            if (button != null) {
                i = R.id.settings_recycler_view;
                RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, i);
                if (recyclerView != null) {
                    i = R.id.settings_toolbar;
                    LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, i);
                    if (linearLayout != null) {
                        // The root is cast only after all four lookups succeed, so a
                        // non-LinearLayout root throws ClassCastException rather than the
                        // missing-view error.
                        return new MFragmentSettingsPageBinding((LinearLayout) rootView, frameLayout, button, recyclerView, linearLayout);
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(i)));
    }
}

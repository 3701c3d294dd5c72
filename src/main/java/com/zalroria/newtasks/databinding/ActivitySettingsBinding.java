/*
 * Binds the settings screen layout. inflate builds activity_settings, and bind resolves its
 * fragment container and toolbar by id, giving callers typed fields in place of repeated view
 * lookups. A binding is created only when both views exist and the root is a LinearLayout;
 * otherwise bind throws before the constructor runs.
 */
package com.zalroria.newtasks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.newtasks.R;

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FragmentContainerView fragmentOtherSettings;

  @NonNull
  public final Toolbar settingsToolbar;

  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull FragmentContainerView fragmentOtherSettings, @NonNull Toolbar settingsToolbar) {
    this.rootView = rootView;
    this.fragmentOtherSettings = fragmentOtherSettings;
    this.settingsToolbar = settingsToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params but attachment is deferred to addView below, so a null
    // parent is only allowed when attachToParent is false.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // The fragment container is checked before the toolbar, so if both are absent the exception
      // names fragment_other_settings.
      id = R.id.fragment_other_settings;
      FragmentContainerView fragmentOtherSettings = ViewBindings.findChildViewById(rootView, id);
      if (fragmentOtherSettings == null) {
        break missingId;
      }

      id = R.id.settings_toolbar;
      Toolbar settingsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (settingsToolbar == null) {
        break missingId;
      }

      return new ActivitySettingsBinding((LinearLayout) rootView, fragmentOtherSettings,
          settingsToolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

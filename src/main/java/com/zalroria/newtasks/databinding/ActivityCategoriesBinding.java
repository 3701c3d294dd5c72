/*
 * Binds the views of the categories screen layout to typed fields. inflate builds the view tree
 * and passes its root to bind, which looks up the add button, toolbar and list by id and throws if
 * any of them is absent. Callers take getRoot as the screen's content and reach the children
 * through the public final fields, which are assigned only once, in the private constructor.
 */
package com.zalroria.newtasks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.newtasks.R;

public final class ActivityCategoriesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button addCategoryButton;

  @NonNull
  public final Toolbar categoriesToolbar;

  @NonNull
  public final RecyclerView categoryList;

  private ActivityCategoriesBinding(@NonNull LinearLayout rootView,
      @NonNull Button addCategoryButton, @NonNull Toolbar categoriesToolbar,
      @NonNull RecyclerView categoryList) {
    this.rootView = rootView;
    this.addCategoryButton = addCategoryButton;
    this.categoriesToolbar = categoriesToolbar;
    this.categoryList = categoryList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCategoriesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCategoriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater derive the root's layout params
    // from the parent while leaving attachment to the check below, so attachToParent true requires
    // a non-null parent.
    View root = inflater.inflate(R.layout.activity_categories, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCategoriesBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id kept for the error message.
    int id;
    // Lookups run in field order, so when several views are absent the exception names the first
    // one checked, the add button.
    missingId: {
      id = R.id.add_category_button;
      Button addCategoryButton = ViewBindings.findChildViewById(rootView, id);
      if (addCategoryButton == null) {
        break missingId;
      }

      id = R.id.categories_toolbar;
      Toolbar categoriesToolbar = ViewBindings.findChildViewById(rootView, id);
      if (categoriesToolbar == null) {
        break missingId;
      }

      id = R.id.category_list;
      RecyclerView categoryList = ViewBindings.findChildViewById(rootView, id);
      if (categoryList == null) {
        break missingId;
      }

      // The cast requires the layout's top view to be a LinearLayout; any other root type fails
      // here with a ClassCastException instead of the missing-view error.
      return new ActivityCategoriesBinding((LinearLayout) rootView, addCategoryButton,
          categoriesToolbar, categoryList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

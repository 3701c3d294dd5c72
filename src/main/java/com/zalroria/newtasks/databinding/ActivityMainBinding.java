/*
 * Gives the main task screen typed access to its views. inflate builds the activity_main tree, and
 * bind resolves each child by id, throwing a NullPointerException that names the first id not
 * found. The resulting binding holds the toolbar, category spinner, task list and its
 * swipe-refresh layout, status text, bottom action row with its sync, categories and trash
 * buttons, and the floating new-task button, plus the root itself. Every field is final and
 * assigned only in the private constructor, so an instance exists only once all lookups have
 * succeeded.
 */
package com.zalroria.newtasks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalroria.newtasks.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bottomActions;

  @NonNull
  public final Button categoriesButton;

  @NonNull
  public final Spinner categoryFilter;

  @NonNull
  public final Button emptyTrashButton;

  @NonNull
  public final FloatingActionButton newTaskButton;

  /**
   * pageRoot is not looked up by id: bind assigns it the root view itself, so this field and
   * getRoot() return the same LinearLayout.
   */
  @NonNull
  public final LinearLayout pageRoot;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final Button syncButton;

  @NonNull
  public final RecyclerView tasksContainer;

  @NonNull
  public final SwipeRefreshLayout tasksSwipeRefresh;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final Button trashBackButton;

  @NonNull
  public final Button trashButton;

  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bottomActions,
      @NonNull Button categoriesButton, @NonNull Spinner categoryFilter,
      @NonNull Button emptyTrashButton, @NonNull FloatingActionButton newTaskButton,
      @NonNull LinearLayout pageRoot, @NonNull TextView statusText, @NonNull Button syncButton,
      @NonNull RecyclerView tasksContainer, @NonNull SwipeRefreshLayout tasksSwipeRefresh,
      @NonNull Toolbar toolbar, @NonNull Button trashBackButton, @NonNull Button trashButton) {
    this.rootView = rootView;
    this.bottomActions = bottomActions;
    this.categoriesButton = categoriesButton;
    this.categoryFilter = categoryFilter;
    this.emptyTrashButton = emptyTrashButton;
    this.newTaskButton = newTaskButton;
    this.pageRoot = pageRoot;
    this.statusText = statusText;
    this.syncButton = syncButton;
    this.tasksContainer = tasksContainer;
    this.tasksSwipeRefresh = tasksSwipeRefresh;
    this.toolbar = toolbar;
    this.trashBackButton = trashBackButton;
    this.trashButton = trashButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form inflates with no parent and attaches nothing, so the root gets no
    // parent-derived layout params and the caller must place getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false even when attachToParent is true, because attaching happens below
    // through addView; the parent, when given, still supplies the root's layout params.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent, since addView is called on it here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id kept for the error message.
    int id;
    // Order matters for the error only: for example, if both sync_button and toolbar were absent,
    // the message names sync_button because it is checked first.
    missingId: {
      id = R.id.bottom_actions;
      LinearLayout bottomActions = ViewBindings.findChildViewById(rootView, id);
      if (bottomActions == null) {
        break missingId;
      }

      id = R.id.categories_button;
      Button categoriesButton = ViewBindings.findChildViewById(rootView, id);
      if (categoriesButton == null) {
        break missingId;
      }

      id = R.id.category_filter;
      Spinner categoryFilter = ViewBindings.findChildViewById(rootView, id);
      if (categoryFilter == null) {
        break missingId;
      }

      id = R.id.empty_trash_button;
      Button emptyTrashButton = ViewBindings.findChildViewById(rootView, id);
      if (emptyTrashButton == null) {
        break missingId;
      }

      id = R.id.new_task_button;
      FloatingActionButton newTaskButton = ViewBindings.findChildViewById(rootView, id);
      if (newTaskButton == null) {
        break missingId;
      }

      // Taken straight from the root with no lookup or null check, since the root is the view this
      // field stands for; the cast throws ClassCastException if the layout's top view is not a
      // LinearLayout.
      LinearLayout pageRoot = (LinearLayout) rootView;

      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.sync_button;
      Button syncButton = ViewBindings.findChildViewById(rootView, id);
      if (syncButton == null) {
        break missingId;
      }

      id = R.id.tasks_container;
      RecyclerView tasksContainer = ViewBindings.findChildViewById(rootView, id);
      if (tasksContainer == null) {
        break missingId;
      }

      id = R.id.tasks_swipe_refresh;
      SwipeRefreshLayout tasksSwipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (tasksSwipeRefresh == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.trash_back_button;
      Button trashBackButton = ViewBindings.findChildViewById(rootView, id);
      if (trashBackButton == null) {
        break missingId;
      }

      id = R.id.trash_button;
      Button trashButton = ViewBindings.findChildViewById(rootView, id);
      if (trashButton == null) {
        break missingId;
      }

      return new ActivityMainBinding((LinearLayout) rootView, bottomActions, categoriesButton,
          categoryFilter, emptyTrashButton, newTaskButton, pageRoot, statusText, syncButton,
          tasksContainer, tasksSwipeRefresh, toolbar, trashBackButton, trashButton);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message reads
    // like package:id/trash_button rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

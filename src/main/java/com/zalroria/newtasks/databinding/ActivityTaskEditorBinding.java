/*
 * Binds the task editor layout to typed fields for its title and body text inputs, category
 * spinner, toolbar and save and cancel buttons. inflate builds activity_task_editor and passes the
 * root to bind. bind resolves each child by id in declaration order and throws a
 * NullPointerException naming the first one missing. The instance only stores view references; it
 * reads no text or selection from the views.
 */
package com.zalroria.newtasks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.newtasks.R;

public final class ActivityTaskEditorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancelTaskButton;

  @NonNull
  public final Button saveTaskButton;

  @NonNull
  public final EditText taskBody;

  @NonNull
  public final Spinner taskCategory;

  @NonNull
  public final EditText taskTitle;

  @NonNull
  public final Toolbar taskToolbar;

  private ActivityTaskEditorBinding(@NonNull LinearLayout rootView,
      @NonNull Button cancelTaskButton, @NonNull Button saveTaskButton,
      @NonNull EditText taskBody, @NonNull Spinner taskCategory, @NonNull EditText taskTitle,
      @NonNull Toolbar taskToolbar) {
    this.rootView = rootView;
    this.cancelTaskButton = cancelTaskButton;
    this.saveTaskButton = saveTaskButton;
    this.taskBody = taskBody;
    this.taskCategory = taskCategory;
    this.taskTitle = taskTitle;
    this.taskToolbar = taskToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTaskEditorBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's layout params come only from the layout file and nothing is
    // attached, so the caller places getRoot() in a window or container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTaskEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false even when attachToParent is true, because attaching happens below
    // through addView; attachToParent true therefore requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_task_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTaskEditorBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id kept for the error message.
    int id;
    // Example: if the layout lacks both task_body and task_title, the block stops at task_body,
    // the third lookup, so only that id appears in the message.
    missingId: {
      id = R.id.cancel_task_button;
      Button cancelTaskButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelTaskButton == null) {
        break missingId;
      }

      id = R.id.save_task_button;
      Button saveTaskButton = ViewBindings.findChildViewById(rootView, id);
      if (saveTaskButton == null) {
        break missingId;
      }

      id = R.id.task_body;
      EditText taskBody = ViewBindings.findChildViewById(rootView, id);
      if (taskBody == null) {
        break missingId;
      }

      id = R.id.task_category;
      Spinner taskCategory = ViewBindings.findChildViewById(rootView, id);
      if (taskCategory == null) {
        break missingId;
      }

      id = R.id.task_title;
      EditText taskTitle = ViewBindings.findChildViewById(rootView, id);
      if (taskTitle == null) {
        break missingId;
      }

      id = R.id.task_toolbar;
      Toolbar taskToolbar = ViewBindings.findChildViewById(rootView, id);
      if (taskToolbar == null) {
        break missingId;
      }

      // The cast requires the layout's top view to be a LinearLayout; any other root fails here
      // with ClassCastException after all six lookups succeeded.
      return new ActivityTaskEditorBinding((LinearLayout) rootView, cancelTaskButton,
          saveTaskButton, taskBody, taskCategory, taskTitle, taskToolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

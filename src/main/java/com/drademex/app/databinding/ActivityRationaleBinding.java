/*
 * Turns the rationale screen's layout into typed fields for its close and privacy buttons, rooted
 * at a ScrollView. The inflate overloads create the view tree from the layout resource and defer
 * to bind, which finds both buttons or throws a NullPointerException naming the first absent ID.
 */
package com.drademex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drademex.app.R;

public final class ActivityRationaleBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button closeButton;

  @NonNull
  public final Button privacyButton;

  private ActivityRationaleBinding(@NonNull ScrollView rootView,
      @NonNull Button closeButton, @NonNull Button privacyButton) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.privacyButton = privacyButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRationaleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRationaleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches the root itself; when attachToParent is true, the root is added
    // explicitly, which requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_rationale, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRationaleBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run close button first, then privacy button; id is updated before each one so that
    // the error after the block reports exactly the view that was missing.
    missingId: {
      id = R.id.close_button;
      Button closeButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.privacy_button;
      Button privacyButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (privacyButton == null) {
        break missingId;
      }

      // The unchecked cast means a layout whose top view is not a ScrollView fails with
      // ClassCastException rather than the missing-view error.
      return new ActivityRationaleBinding((ScrollView) rootView, closeButton, privacyButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the loading layout to typed references for its inner LinearLayout, progress bar and text.
 * inflate puts the layout's views straight into a caller-supplied parent and then binds that
 * parent, so the parent becomes the binding's root. bind looks up each required child by ID and
 * fails with the resource name of the first one it cannot find.
 */
package com.bellenor.liban.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.liban.R;

public final class LoadingViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final LinearLayout lvInnerRoot;

  @NonNull
  public final ProgressBar lvProgressBar;

  @NonNull
  public final TextView lvText;

  private LoadingViewBinding(@NonNull View rootView, @NonNull LinearLayout lvInnerRoot,
      @NonNull ProgressBar lvProgressBar, @NonNull TextView lvText) {
    this.rootView = rootView;
    this.lvInnerRoot = lvInnerRoot;
    this.lvProgressBar = lvProgressBar;
    this.lvText = lvText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadingViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // This two-argument inflate attaches to parent, so the new views end up inside it and are
    // found from it by bind.
    inflater.inflate(R.layout.loading_view, parent);
    return bind(parent);
  }

  @NonNull
  public static LoadingViewBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID before searching, so a break leaves id holding the first missing
    // view's ID for the message below.
    missingId: {
      id = R.id.lv_inner_root;
      LinearLayout lvInnerRoot = ViewBindings.findChildViewById(rootView, id);
      if (lvInnerRoot == null) {
        break missingId;
      }

      id = R.id.lv_progress_bar;
      ProgressBar lvProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (lvProgressBar == null) {
        break missingId;
      }

      id = R.id.lv_text;
      TextView lvText = ViewBindings.findChildViewById(rootView, id);
      if (lvText == null) {
        break missingId;
      }

      return new LoadingViewBinding(rootView, lvInnerRoot, lvProgressBar, lvText);
    }
    // For example, if lv_progress_bar is absent, the lookup order means id is that ID, and the
    // message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the adapter loading layout, whose root view is itself a LoadingView, in a typed binding.
 * Both inflate overloads end in bind, which null-checks the root and casts it. The one-argument
 * inflate passes no parent and never attaches.
 */
package com.bellenor.liban.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bellenor.liban.R;
import com.bellenor.liban.view.LoadingView;

public final class AdapterLoadingViewBinding implements ViewBinding {
  @NonNull
  private final LoadingView rootView;

  private AdapterLoadingViewBinding(@NonNull LoadingView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LoadingView getRoot() {
    return rootView;
  }

  @NonNull
  public static AdapterLoadingViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdapterLoadingViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params, and attaching is done below, so attachToParent
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.adapter_loading_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdapterLoadingViewBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a LoadingView throws ClassCastException here.
    return new AdapterLoadingViewBinding((LoadingView) rootView);
  }
}

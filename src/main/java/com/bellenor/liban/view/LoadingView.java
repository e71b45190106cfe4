/*
 * A FrameLayout that inflates its own child views through view binding when it is built. It
 * exposes setters to show or hide the progress bar and to change the text. Every constructor
 * funnels into the three-argument one, so the binding exists whether the view comes from code or
 * from XML.
 */
package com.bellenor.liban.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.bellenor.liban.databinding.LoadingViewBinding;

/**
 * A progress bar with a text below it, shown while a screen has no data yet or in place of it.
 */
public class LoadingView extends FrameLayout {
	private final LoadingViewBinding binding;

	public LoadingView(Context context) {
		this(context, null);
	}

	public LoadingView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// The layout is a <merge>, so its views become children of this view.
		binding = LoadingViewBinding.inflate(LayoutInflater.from(context), this);
	}

	public void setProgressBarVisible(boolean visible) {
		// GONE removes the bar from layout entirely rather than leaving an empty gap.
		binding.lvProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setText(CharSequence text) {
		binding.lvText.setText(text);
	}

	public void setText(int resId) {
		binding.lvText.setText(resId);
	}
}

/*
 * Draws a small filled circle with a one-dp outline and optional centered white text, sized from
 * dp values fixed in the constructor. Text, fill color and gravity live in a BadgeState that
 * getConstantState hands out, and its newDrawable rebuilds an equal badge from the application
 * context held by GlobalContext. Text bounds are measured whenever the text is set and are used at
 * draw time to center the glyphs vertically.
 */
package com.bellenor.tt.amsbus.client.android.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;

import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.tt.amsbus.client.android.R;

public class BadgeDrawable extends Drawable
{
	private static class BadgeState extends ConstantState
	{
		public String text;
		public int badgeColor;
		public int gravity;
		
		public BadgeState(String text, int badgeColor, int gravity)
		{
			this.text = text;
			this.badgeColor = badgeColor;
			this.gravity = gravity;
		}

		@Override
		public int getChangingConfigurations()
		{
			return 0;
		}

		@Override
		public BadgeDrawable newDrawable()
		{
			// Uses the app-wide context rather than the one this badge was built with, so
			// GlobalContext must already be initialized when a copy is requested.
			final Context context = GlobalContext.get().getAndroidContext();
			BadgeDrawable result = new BadgeDrawable(context, text, badgeColor);
			result.setGravity(gravity);
			return result;
		}
	}
	
	final private Paint paintBadge;
	final private Paint paintBadgeStroke;
	final private Paint paintText;
	final private int radius;

	final private BadgeState mState;
	private final Rect textBounds = new Rect();
	private final Rect tmpBounds = new Rect();
	
	public BadgeDrawable(Context context, String text, int badgeColor)
	{
		this.paintBadge = new Paint();
		this.paintBadge.setColor(badgeColor);
		this.paintBadge.setAntiAlias(true);
		this.paintBadge.setStyle(Paint.Style.FILL);
		
		this.paintBadgeStroke = new Paint();
		this.paintBadgeStroke.setColor(context.getResources().getColor(R.color.black));
		this.paintBadgeStroke.setAntiAlias(true);
		this.paintBadgeStroke.setStyle(Paint.Style.STROKE);
		this.paintBadgeStroke.setStrokeWidth(ViewUtils.getPixelsFromDp(context, 1));  
		
		this.paintText = new Paint();
		this.paintText.setColor(Color.WHITE);
		this.paintText.setTextSize(ViewUtils.getPixelsFromDp(context, 8));
		this.paintText.setAntiAlias(true);
		this.paintText.setStyle(Paint.Style.FILL);
		this.paintText.setTextAlign(Paint.Align.CENTER);
		
		this.radius = ViewUtils.getPixelsFromDp(context, 4);
		// Measured here and again only in setText; draw relies on textBounds matching the current
		// text.
		paintText.getTextBounds(text, 0, text.length(), textBounds);
		
		mState = new BadgeState(text, badgeColor, Gravity.LEFT | Gravity.TOP);
	}

	@Override
	public int getIntrinsicHeight()
	{
		// Twice the sum of radius and stroke width, rounded to nearest: radius 8 px with stroke 2
		// px gives (int)(20.5) = 20.
		return (int) (2 * (radius + paintBadgeStroke.getStrokeWidth()) + 0.5f);
	}

	@Override
	public int getIntrinsicWidth()
	{
		return getIntrinsicHeight();
	}
	
	public void setGravity(int gravity)
	{
		mState.gravity = gravity;
	}
	
	public void setText(String text)
	{
		// Only a changed text is remeasured and redrawn.
		if (!EqualsUtils.equalsCheckNull(mState.text, text))
		{
			mState.text = text;
			paintText.getTextBounds(text, 0, text.length(), textBounds);
			invalidateSelf();
		}
	}

	@Override
	public void draw(Canvas canvas)
	{
		int size = getIntrinsicHeight();
		// Places a size-by-size square inside the bounds by gravity, e.g. LEFT|TOP puts it in the
		// top-left corner; both circles are centered in that square.
		Gravity.apply(mState.gravity, size, size, getBounds(), tmpBounds);
		canvas.drawCircle(tmpBounds.centerX(), tmpBounds.centerY(), radius, paintBadge);
		canvas.drawCircle(tmpBounds.centerX(), tmpBounds.centerY(), radius, paintBadgeStroke);
		if (!TextUtils.isEmpty(mState.text))
		{
			// With Align.CENTER x is the horizontal middle; the baseline sits half the text height
			// below the center so the glyphs straddle it.
			canvas.drawText(mState.text, tmpBounds.left + tmpBounds.width() / 2, tmpBounds.top + tmpBounds.height() / 2 + (textBounds.bottom - textBounds.top) / 2, paintText);
		}
	}

	@Override
	public void setAlpha(int alpha)
	{
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
	}

	@Override
	public int getOpacity()
	{
	    return PixelFormat.TRANSLUCENT;
	}

	@Override
	public ConstantState getConstantState()
	{
		return mState;
	}
}

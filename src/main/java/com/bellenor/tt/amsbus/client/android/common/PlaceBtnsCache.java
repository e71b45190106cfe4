/*
 * Builds place-button backgrounds and caches one per combination of color, enabled and unsynced,
 * keyed by ButtonId. Each button layers the card background, a rounded color tint and a selector;
 * disabled buttons get a fainter fill plus an outline, and unsynced ones a warning badge near the
 * top-left corner. The cached drawable serves only as a template, and each caller receives its own
 * instance made from its constant state. Cached entries are never removed.
 */
package com.bellenor.tt.amsbus.client.android.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

import androidx.core.content.ContextCompat;

import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.tt.amsbus.client.android.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PlaceBtnsCache
{
	final private HashMap<ButtonId, Drawable> buttons = new HashMap<ButtonId, Drawable>();
	
	final private Context context;
	final private Resources resources;
	
	final private float cornerRadius;
	final private int disabledStroke;
	
	public PlaceBtnsCache(GlobalContext context)
	{
		this.context = context.getAndroidContext();
		this.resources = this.context.getResources();
		// Two dp in pixels: density 1.5 gives 3.0, which disabledStroke below rounds to 3.
		this.cornerRadius = 2f * this.context.getResources().getDisplayMetrics().density;
		this.disabledStroke = (int) (cornerRadius + 0.5f); // sirka okraje neaktivniho tlacitka
	}
	
	/**
	 * Synchronized because the HashMap has no other guard and each key should be built once.
	 */
	synchronized public Drawable getPlaceButton(int color, boolean enabled, boolean unsynced)
	{
		ButtonId btnId = new ButtonId(color, enabled, unsynced);
		
		Drawable drawable = this.buttons.get(btnId);
		if (drawable == null)
		{
			LayerDrawable ld;
			if (enabled)
			{
				ld = createButtonEnabled(color);
			}
			else
			{
				ld = createButtonDisabled(color);
			}
			
			if (unsynced)
			{				
				ArrayList<Drawable> layers = new ArrayList<Drawable>();
				for (int i = 0; i < ld.getNumberOfLayers(); i++)
				{
					layers.add(ld.getDrawable(i));
				}
				BadgeDrawable badge = new BadgeDrawable(context, "", resources.getColor(R.color.warning));
				badge.setGravity(Gravity.LEFT | Gravity.TOP);
				layers.add(badge);
				
				// The badge becomes the last layer, so it is drawn over the tint and selector; its
				// empty text means only the circle is drawn.
				ld = new LayerDrawable(layers.toArray(new Drawable[layers.size()]));
				int padding = 4;
				// Insets the badge layer by 4 dp on the left and top only, so its LEFT|TOP gravity
				// places it 4 dp in from that corner.
				ld.setLayerInset(layers.size() - 1, ViewUtils.getPixelsFromDp(context, padding), ViewUtils.getPixelsFromDp(context, padding), 0, 0);
			}
			
			drawable = ld;
			
			this.buttons.put(btnId, drawable);
		}
				
		// Hands out a new instance from the cached template rather than the cached drawable
		// itself.
		return drawable.getConstantState().newDrawable(resources);
	}
	
	private LayerDrawable createButtonEnabled(int color)
	{
		GradientDrawable tintDrawable = new GradientDrawable();
		tintDrawable.setColor(color);
		tintDrawable.setCornerRadius(cornerRadius);

		LayerDrawable result = new LayerDrawable(new Drawable[] {
				ContextCompat.getDrawable(context, R.drawable.btn_card_empty), // background a stroke
				tintDrawable,
				ContextCompat.getDrawable(context, R.drawable.list_selector_holo_light)
		});
		
		return result;
	}
	
	private LayerDrawable createButtonDisabled(int color)
	{
		// Masking after the shift drops sign extension from opaque colors. For 0xFF336699 alpha is
		// 255, fill alpha 255*32/100 = 81 (0x51) and stroke alpha 204 (0xCC), giving fill
		// 0x51336699 and stroke 0xCC336699 with the RGB kept.
		int alpha = (color >> 24) & 0xff; // alpha channel
		int fillAlpha = alpha * 32 / 100;
		int fillColor = (fillAlpha << 24) + (color & 0x00ffffff);
		int strokeAlpha = alpha * 80 / 100;
		int strokeColor = (strokeAlpha << 24) + (color & 0x00ffffff);
		
		GradientDrawable tintDrawable = new GradientDrawable();
		tintDrawable.setColor(fillColor);
		tintDrawable.setCornerRadius(cornerRadius);
		tintDrawable.setStroke(disabledStroke, strokeColor);

		LayerDrawable result = new LayerDrawable(new Drawable[] {
				ContextCompat.getDrawable(context, R.drawable.btn_card_empty), // background a stroke
				tintDrawable,
				ContextCompat.getDrawable(context, R.drawable.list_selector_holo_light)
		});
		
		return result;
	}
	
	public static class ButtonId
	{
		final public int color;
		final public boolean enabled;
		final public boolean unsynced;
		
		public ButtonId(int color, boolean enabled, boolean unsynced)
		{
			this.color = color;
			this.enabled = enabled;
			this.unsynced = unsynced;
		}
	
		@Override
		public int hashCode()
		{
			// Built from the same three fields that equals compares, so equal keys hash alike.
			return (29 * (29 * (17 * 29 + this.color) + (this.enabled ? 1 : 0)) + (this.unsynced ? 1 : 0));
		}
		
		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (!(o instanceof ButtonId)) return false;
			final ButtonId id = (ButtonId) o;
			return id != null && this.color == id.color && this.enabled == id.enabled && this.unsynced == id.unsynced;
		}
	}
}

/*
 * Shows the detail screen for one bus seat: a list with one card per ticket, built from the
 * parcelable parameter passed in the Intent. Each card's rows are drawn from the ticket's fields
 * and flags. Ordinary tickets get a confirm checkbox that writes to the bus's TicketsDb and closes
 * the screen. Cash tickets get a remove button that asks for confirmation through a PromptDialog
 * and then calls removeTicketForCash. That method either removes the ticket at once or first runs
 * a LockBusFragment whose result calls it again. Both fragments are found again by tag in
 * onCreate, and their callbacks clear the stored reference.
 */
package com.bellenor.tt.amsbus.client.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.base.Exceptions.NotImplementedException;
import com.bellenor.liban.dialog.PromptDialog;
import com.bellenor.liban.dialog.PromptDialog.OnPromptDialogDone;
import com.bellenor.liban.utils.ColorUtils;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.amsbus.client.android.R;
import com.bellenor.tt.amsbus.client.android.activity.base.BaseActivity;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsBusId;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsBusPlanAndListInfo;
import com.bellenor.tt.amsbus.client.android.api.AwsEnums;
import com.bellenor.tt.amsbus.client.android.api.AwsTickets.AwsTicketListItem;
import com.bellenor.tt.amsbus.client.android.api.AwsTickets.IAwsTicketId;
import com.bellenor.tt.amsbus.client.android.common.BadgeDrawable;
import com.bellenor.tt.amsbus.client.android.common.GlobalContext;
import com.bellenor.tt.amsbus.client.android.db.TicketsDb;
import com.bellenor.tt.amsbus.client.android.fragment.LockBusFragment;
import com.bellenor.tt.amsbus.client.android.fragment.LockBusFragment.LockBusFragmentParam;
import com.bellenor.tt.amsbus.client.android.utils.TimeAndDistanceUtils;
import com.google.common.collect.ImmutableList;

import java.util.Stack;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class DetailTicketActivity extends BaseActivity implements OnPromptDialogDone, LockBusFragment.OnLockBusFragmentDone {
	
	/**
	 * Intent extra key for the DetailTicketActivityParam; createIntent writes it and onCreate
	 * reads it back.
	 */
	private static final String BUNDLE_KEY = DetailTicketActivity.class.getName();
	/**
	 * Bundle key for the ticket id carried through the confirm dialog's data Bundle to
	 * onPromptDialogDone.
	 */
	private static final String BUNDLE_TICKET_ID = "BUNDLE_TICKET_ID";
	private static final String DIALOG_CONFIRM_REMOVE_TICKET_FOR_CASH = "DIALOG_CONFIRM_REMOVE_TICKET_FOR_CASH";
		
	private GlobalContext gct;
	private TicketsDb ticketsDb;
	private DetailTicketActivityParam activityParam;
	private TextView txtTitle;
	private ListView listView;
	private Adapter adapter;
	private LockBusFragment lockBusFragment;
	/**
	 * Kept so a second remove click passes the existing dialog to PromptDialog.show; cleared when
	 * the dialog reports back.
	 */
	private PromptDialog dialogConfirmRemoveTicketForCash;
		
	public static Intent createIntent(Context context, DetailTicketActivityParam activityParam) {
		return new Intent(context, DetailTicketActivity.class)
		.putExtra(BUNDLE_KEY, activityParam);
	}	
	
	/**
	 * Everything the screen shows, parcelled into the Intent. save writes busId, placeNumber,
	 * items, busPlanAndListInfo, stopInd, and the ApiDataInput constructor must read them in
	 * exactly that order.
	 */
	public static class DetailTicketActivityParam extends ApiParcelable {
		
		public static final ApiCreator<DetailTicketActivityParam> CREATOR = new ApiCreator<DetailTicketActivityParam>() {
			public DetailTicketActivityParam create(ApiDataInput in) { return new DetailTicketActivityParam(in); }
			public DetailTicketActivityParam[] newArray(int size) { return new DetailTicketActivityParam[size]; }
		};
		
		public final AwsBusId busId;
		/**
		 * A negative value is shown as "--" in the title.
		 */
		public final int placeNumber;
		public final ImmutableList<AwsTicketListItem> items;
		public final AwsBusPlanAndListInfo busPlanAndListInfo;
		/**
		 * Index of the current stop in the route; it is compared with each ticket's from-index to
		 * decide whether its checkbox or remove button is active.
		 */
		public final int stopInd;
		
		public DetailTicketActivityParam(AwsBusId busId, int placeNumber, ImmutableList<AwsTicketListItem> items, AwsBusPlanAndListInfo busPlanAndListInfo, int stopInd) {
			this.busId = busId;
			this.placeNumber = placeNumber;
			this.items = items;
			this.busPlanAndListInfo = busPlanAndListInfo;
			this.stopInd = stopInd;
		}

		public DetailTicketActivityParam(ApiDataInput in) {
			busId = in.readObject(AwsBusId.CREATOR);
			placeNumber = in.readInt();
			items = in.readImmutableList(AwsTicketListItem.CREATOR);
			busPlanAndListInfo = in.readObject(AwsBusPlanAndListInfo.CREATOR);
			stopInd = in.readInt();
		}

		@Override
		public void save(ApiDataOutput out, int parcelableFlags) {
			out.write(busId, parcelableFlags);
			out.write(placeNumber);
			out.write(items, parcelableFlags);
			out.write(busPlanAndListInfo, parcelableFlags);
			out.write(stopInd);
		}

		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	

		setContentView(R.layout.detail_ticket_activity);
		// The title text is set here, after setContentView, because findViewById needs the
		// inflated layout.
		txtTitle = (TextView)findViewById(R.id.sdl__title);
		listView = (ListView)findViewById(R.id.list);
		
		gct = GlobalContext.get();
		activityParam = getIntent().getParcelableExtra(BUNDLE_KEY);		
		// All confirm, remove, conflict and sync queries below go to this per-bus database.
		ticketsDb = gct.createOrGetTicketsDb(activityParam.busId);

		adapter = new Adapter();
		
		// For example, placeNumber 12 gives the prompt string followed by " 12"; -1 gives the
		// prompt followed by " --".
		txtTitle.setText(getString(R.string.prompt_place_detail) + " " + ((activityParam.placeNumber >= 0) ? String.valueOf(activityParam.placeNumber) : "--"));
		listView.setAdapter(adapter);
				
		// After the activity is recreated, the dialog and lock fragment are found again by tag so
		// their callbacks and the null checks in removeTicketForCash see the live instances.
		dialogConfirmRemoveTicketForCash = (PromptDialog)getSupportFragmentManager().findFragmentByTag(DIALOG_CONFIRM_REMOVE_TICKET_FOR_CASH);
		lockBusFragment = (LockBusFragment)getSupportFragmentManager().findFragmentByTag(LockBusFragment.FRAGMENT_TAG);
	}	

	/**
	 * Callback for every PromptDialog this activity shows. The ticket id comes back in the Bundle
	 * given to PromptDialog.show, and any tag other than the remove-confirm one throws
	 * NotImplementedException.
	 */
	public void onPromptDialogDone(String tag, boolean button1Clicked, Bundle data) {
		if (tag.equals(DIALOG_CONFIRM_REMOVE_TICKET_FOR_CASH)) {
			// Cleared first so the next remove click builds a fresh dialog.
			dialogConfirmRemoveTicketForCash = null;
			if (!button1Clicked) {
				// Removal runs when button1Clicked is false.
				removeTicketForCash(data.getParcelable(BUNDLE_TICKET_ID));
			}
		} else {
        	throw new NotImplementedException();
        }
	}
	
	/**
	 * Called when the lock fragment finishes. On success the ticket id is taken from the
	 * LockBusFragmentData attached in removeTicketForCash, and removeTicketForCash runs again,
	 * checking its conditions afresh.
	 */
	public void onLockBusFragmentDone(boolean canceled, LockBusFragmentParam data) {
		lockBusFragment = null;
		if (!canceled) {
			removeTicketForCash(((LockBusFragmentData)data.optData).ticketId);
		}
	}
	
	/**
	 * Renders activityParam.items as cards. Each card's TableLayout holds a variable number of
	 * caption/value rows. Surplus rows are pushed onto rowsCache and handed to whichever card
	 * needs more, so row views are shared across all cards of the list.
	 */
	private class Adapter extends BaseAdapter {

		private static final int VIEW_TYPE_NORMAL = 0;
		private static final int VIEW_TYPE_FOR_CASH = 1;
		/**
		 * Two view types, so a recycled card always has the layout its ticket needs: the cash
		 * layout with a remove button, or the normal one with a checkbox.
		 */
		private static final int VIEW_TYPE_COUNT = 2;
		
		private final Stack<Row> rowsCache = new Stack<Row>();
		
		private final OnCheckedChangeListener onCheckBoxCheckedChangeListener = new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A null tag means the checkbox is hidden for this item, and the change is
				// ignored.
				if (buttonView.getTag() != null) {
					IAwsTicketId ticketId = (IAwsTicketId)buttonView.getTag();
					// time remaining until departure from the first stop
					Duration d = new Duration(new DateTime(), activityParam.busPlanAndListInfo.getAoRoute().get(0).getDtDepart());
					// Checking is refused, and the box reset, while more than 30 minutes remain
					// before the first stop's departure. Unchecking is always allowed.
					if (isChecked && d.getStandardMinutes() > 30) {
						buttonView.setChecked(false);
						getSimpleDialogs().showMsgNoTitle(getString(R.string.prompt_info_too_soo_to_tick_ticket));
					} else {
						if (isChecked) {
							ticketsDb.addConfirmedTicketId(ticketId);
						} else {
							ticketsDb.removeConfirmedTicketId(ticketId);
						}
						// The activity closes 120 ms after the database is updated.
						buttonView.postDelayed(new Runnable() {
							public void run() {							
								finish();
							}
						}, 120);
					}
				}
			}
		};
			
		private final OnClickListener onBtnRemoveClickListener = new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Only reached when getView tagged the button with a ticket id, which happens just
				// for cash tickets whose button is visible.
				if (v.getTag() != null) {
					IAwsTicketId ticketId = (IAwsTicketId)v.getTag();
					Bundle data = new Bundle();
					data.putParcelable(BUNDLE_TICKET_ID, ticketId);
					dialogConfirmRemoveTicketForCash = PromptDialog.show(getSupportFragmentManager(), dialogConfirmRemoveTicketForCash, DIALOG_CONFIRM_REMOVE_TICKET_FOR_CASH, 
							DIALOG_CONFIRM_REMOVE_TICKET_FOR_CASH, 
							getString(R.string.warning), getString(R.string.prompt_confirm_remove_ticket_for_cash), true, true, true, data);
				}
			}
		};
		
		/**
		 * Resource colours are turned into HTML colour strings for the <font color> tags passed to
		 * Html.fromHtml.
		 */
		private final String textColorBlue = ColorUtils.getHtmlColor(getResources().getColor(R.color.text_blue));
		private final String textColorGreen = ColorUtils.getHtmlColor(getResources().getColor(R.color.text_green));
		private final String textColorRed = ColorUtils.getHtmlColor(getResources().getColor(R.color.text_red));
		private final Drawable icWarning; 
		private final int valuePaddingRightCheckBox = getResources().getDimensionPixelOffset(R.dimen.column_width_small);
		private final BadgeDrawable badgeUnsynced;
		
		public Adapter() {
			// The drawable is wrapped so DrawableCompat.setTint can tint it on every API level.
			icWarning = DrawableCompat.wrap(getResources().getDrawable(R.drawable.ic_warning));
			DrawableCompat.setTint(icWarning, getResources().getColor(R.color.place_bg_red));
			// One badge instance is set on every card that has a badge view.
			badgeUnsynced = new BadgeDrawable(DetailTicketActivity.this, "", getResources().getColor(R.color.warning));
		}
				
		@Override
		public int getCount() {
			return activityParam.items.size();
		}

		@Override
		public AwsTicketListItem getItem(int position) {
			return activityParam.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0.
			return 0;
		}
		
		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE_COUNT;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Must agree with the layout choice in getView; both test isTicketForCash.
			return activityParam.items.get(position).isTicketForCash() ? VIEW_TYPE_FOR_CASH : VIEW_TYPE_NORMAL;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Rows cannot be selected or clicked as list items; the checkbox and remove button
			// inside them still take touches.
			return false;
		}

		/**
		 * Fills one card. Rows are added through addRow with a running index i, so their order on
		 * screen is the order of the addRow calls below. Afterwards, any leftover rows from the
		 * card's previous use are moved to the shared cache.
		 */
		@Override
		public View getView(int position, View rowView, ViewGroup parent) {
			final AwsTicketListItem item = getItem(position);			

			ViewHolder holder;
			if (rowView == null) {
				rowView = getLayoutInflater().inflate(item.isTicketForCash() ? R.layout.detail_ticket_for_cash_list_view_item : R.layout.detail_ticket_list_view_item, parent, false);
				holder = new ViewHolder(rowView);
				// The shared badge drawable is set once, when the card is first inflated; later
				// calls only change its visibility.
				if (holder.imgBadgeUnsynced != null) holder.imgBadgeUnsynced.setImageDrawable(badgeUnsynced);
				rowView.setTag(holder);				
			} else {
				holder = (ViewHolder)rowView.getTag();
			}

			// The badge shows only when this cash ticket is unsynced and cash-ticket syncing is
			// turned on in shared preferences.
			if (holder.imgBadgeUnsynced != null) holder.imgBadgeUnsynced.setVisibility((ticketsDb.isTicketForCashUnsynced(item) && gct.getSharedPrefDb().getTicketsForCashSynced()) ? View.VISIBLE : View.GONE);			
			
			// The conflict map is fetched for every card and looked up by ticket id.
			boolean hasConflict = ticketsDb.getConflicts(activityParam.busPlanAndListInfo).containsKey(item.getId());
			holder.warningImageView.setVisibility(hasConflict ? View.VISIBLE : View.GONE);
			if (hasConflict) {
				holder.warningImageView.setImageDrawable(icWarning);
			}
			
			int i = 0;
			// At most one state row: processing, then waiting for payment, then the transaction
			// code, then "@" for the NAHLASKA flag.
			if (item.isProcessing()) {
				addRow(holder, i++, R.string.caption_state, Html.fromHtml("<b>" + getString(R.string.waiting_for_data_about_pass) + "</b>"), hasConflict);
			} else if (item.isProcessingPayment()) {
				addRow(holder, i++, R.string.caption_state, Html.fromHtml("<b>" + getString(R.string.waiting_for_payment) + "</b>"), hasConflict);
			} else if (!TextUtils.isEmpty(item.getSTransCode())) {
				addRow(holder, i++, R.string.caption_trans_code, Html.fromHtml("<b>" + item.getSTransCode() + "</b>"), hasConflict);
			} else if ((item.getIFlags() & AwsEnums.FLAGS.NAHLASKA) != 0) {
				addRow(holder, i++, R.string.caption_trans_code, Html.fromHtml("<b>@</b>"), hasConflict);
			}
			if (!TextUtils.isEmpty(item.getSPassengerName())) {
				addRow(holder, i++, R.string.caption_passenger_name, item.getSPassengerName(), hasConflict);
			}
						
			// The suffix prefers ETICKET "(E)" over PRINTA4 "(T)". It is appended to the price, or
			// shown alone when the price is negative.
			String txtSuffix = "";
			if ((item.getIFlags() & AwsEnums.FLAGS.ETICKET) != 0) {
				txtSuffix += "<b><font color=\"" + textColorBlue + "\">(E)</font></b>";
			} else if ((item.getIFlags() & AwsEnums.FLAGS.PRINTA4) != 0) {
				txtSuffix += "<b><font color=\"" + textColorBlue + "\">(T)</font></b>";
			}			
			if (item.getIPrice() >= 0) {
				addRow(holder, i++, R.string.caption_price, Html.fromHtml(TimeAndDistanceUtils.getPriceText(DetailTicketActivity.this, item) + " " + txtSuffix), hasConflict);
			} else if (txtSuffix.length() > 0) {
				addRow(holder, i++, R.string.caption_price, Html.fromHtml(txtSuffix), hasConflict);
			}
			// With no fare type given, cash tickets still get a fare row with the for-cash label.
			if (!TextUtils.isEmpty(item.getSFareType())) {
				addRow(holder, i++, R.string.caption_fare_type, item.getSFareType(), hasConflict);
			} else if (item.isTicketForCash()) {
				addRow(holder, i++, R.string.caption_fare_type, getString(R.string.value_for_cash), hasConflict);
			}
			if (!TextUtils.isEmpty(item.getSCard())) {
				addRow(holder, i++, R.string.caption_card, item.getSCard(), hasConflict);
			}
			// From and To are always shown. getIFrom and getITo index into the route list, so they
			// must be valid positions in it.
			addRow(holder, i++, R.string.caption_from,  activityParam.busPlanAndListInfo.getAoRoute().get(item.getIFrom()).getSNazZast(), hasConflict);
			addRow(holder, i++, R.string.caption_to,  activityParam.busPlanAndListInfo.getAoRoute().get(item.getITo()).getSNazZast(), hasConflict);

			// flag 8 marks a reservation
			if ((item.getIFlags() & AwsEnums.FLAGS.RESERVE) != 0 && (item.getDtXRes() != null) && !EqualsUtils.equalsCheckNull(item.getDtXRes(), TimeAndDistanceUtils.MIN_VALUE_DATE_TIME_UTC)) {
				// A reservation date already in the past is shown in red; otherwise it is shown in
				// green.
				String txtXRes = TimeAndDistanceUtils.getDateTimeToString(DetailTicketActivity.this, item.getDtXRes(), false, false, true);
				if (item.getDtXRes().isBeforeNow()) {
					addRow(holder, i++, R.string.caption_res_valid_until, Html.fromHtml("<b><font color=\"" + textColorRed + "\">" + txtXRes + "</font></b>"), hasConflict);
				} else {
					addRow(holder, i++, R.string.caption_res_valid_until, Html.fromHtml("<b><font color=\"" + textColorGreen + "\">" + txtXRes + "</font></b>"), hasConflict);
				}
			}
			
			if (!TextUtils.isEmpty(item.getSPassport())) {
				addRow(holder, i++, R.string.caption_passport, item.getSPassport(), hasConflict);
			}
			if (!TextUtils.isEmpty(item.getSPhone())) {
				addRow(holder, i++, R.string.caption_phone, item.getSPhone(), hasConflict);
			}
			// The dog row appears only when OPEN is clear and DOG is set.
			if (((item.getIFlags() & AwsEnums.FLAGS.OPEN) == 0) && ((item.getIFlags() & AwsEnums.FLAGS.DOG) != 0)) {
				addRow(holder, i++, R.string.caption_dog, getString(R.string.yes), hasConflict);
			}						
			if (!TextUtils.isEmpty(item.getSReason())) {
				addRow(holder, i++, R.string.caption_conflict_reason, item.getSReason(), hasConflict);
			}
			
			if (item.isTicketForCash()) {				
				// The remove button is offered only outside passive mode, and, when individual
				// stops are displayed, only for tickets boarding at the current stop.
				if (!gct.getAppIsInPassiveMode() && (!gct.getSharedPrefDb().getDisplayIndividualStops() || item.getIFrom() == activityParam.stopInd)) {
					holder.btnRemove.setVisibility(View.VISIBLE);
					holder.btnRemove.setTag(item.getId());
					holder.btnRemove.setOnClickListener(onBtnRemoveClickListener);
				} else {
					holder.btnRemove.setVisibility(View.GONE);
					// The listener is cleared as well, because the card may be reused for a ticket
					// that has no button.
					holder.btnRemove.setOnClickListener(null);
				}
			} else {
				// The listener is detached before setChecked so that setting the stored state does
				// not write to the database or close the screen.
				holder.checkBox.setOnCheckedChangeListener(null);			
								
				if (gct.getAppIsInPassiveMode() || (item.getIFlags() & AwsEnums.FLAGS.RESERVE) != 0 || 
						item.isProcessing() || item.isProcessingPayment()) {
					holder.checkBox.setVisibility(View.GONE);
					holder.checkBox.setTag(null);				
				} else {
					holder.checkBox.setVisibility(View.VISIBLE);
					holder.checkBox.setTag(item.getId());
					holder.checkBox.setChecked(ticketsDb.isTicketConfirmed(item));
					// When individual stops are displayed, tickets from other stops show their
					// stored state but the box is disabled.
					if (item.getIFrom() == activityParam.stopInd || !gct.getSharedPrefDb().getDisplayIndividualStops()) {
						holder.checkBox.setEnabled(true);
						holder.checkBox.setOnCheckedChangeListener(onCheckBoxCheckedChangeListener);
					} else {
						holder.checkBox.setEnabled(false);
					}
				}
			}
			
			// First match wins: processing, then RESERVE, then either of ETICKET and PRINTA4, then
			// cash tickets, else no background.
			if (item.isProcessing() || item.isProcessingPayment()) {
				holder.table.setBackgroundResource(R.color.ticket_bg_salmon);				
			} else if ((item.getIFlags() & AwsEnums.FLAGS.RESERVE) != 0) {
				holder.table.setBackgroundResource(R.color.ticket_bg_green);
			} else if ((item.getIFlags() & (AwsEnums.FLAGS.PRINTA4 | AwsEnums.FLAGS.ETICKET)) != 0) {
				holder.table.setBackgroundResource(R.color.ticket_bg_blue);
			} else if (item.isTicketForCash()) {
				holder.table.setBackgroundResource(R.color.ticket_bg_chestnut);
			} else {
				holder.table.setBackgroundDrawable(null);
			}			

			// recycle rows that are no longer needed
			if (i < holder.table.getChildCount()) {
				// Each detached row is pushed to the cache before removeViews. A view may have
				// only one parent, so addRow can attach a cached row to another card's table only
				// after it has been removed from this one.
				for (int j = i; j < holder.table.getChildCount(); j++) {
					final Row row = (Row)holder.table.getChildAt(j).getTag();
					rowsCache.push(row);
				}
				holder.table.removeViews(i, holder.table.getChildCount() - i);
			}
			
			return rowView;
		}
		
		/**
		 * Reuses the row already at rowIndex, else pops a cached row, else inflates a new one.
		 * Every table child must carry its Row as tag, because rows are reached through getTag
		 * here and in getView.
		 */
		private void addRow(ViewHolder holder, int rowIndex, int captionResId, CharSequence value, boolean hasCheckBox) {
			final Row row;
			if (rowIndex < holder.table.getChildCount()) {
				row = (Row)holder.table.getChildAt(rowIndex).getTag();				
			} else {
				if (!rowsCache.isEmpty()) {
					row = rowsCache.pop();				
				} else {
					final View rowView = getLayoutInflater().inflate(R.layout.detail_ticket_list_view_item_row, holder.table, false);
					row = new Row(rowView);
					rowView.setTag(row);
				}
				holder.table.addView(row.root);
			}				
			
			row.caption.setText(getString(captionResId));
			row.value.setText(value);
			// The last argument receives hasConflict. With true, rows 0 to 4 get the right padding
			// and later rows get 0; with false, only rows 0 and 1 get it. For example, rowIndex 3
			// is padded when true and not padded when false.
			row.value.setPadding(row.value.getPaddingLeft(), row.value.getPaddingTop(), rowIndex > (hasCheckBox ? 4 : 1) ? 0 : valuePaddingRightCheckBox, 0);
		}

		/**
		 * Holds a card's views. The layouts differ, so checkBox or btnRemove can be absent in one
		 * of them; getView uses each only for the matching ticket kind.
		 */
		private class ViewHolder {
			
			public final View root;
			public final TableLayout table;
			public final CompoundButton checkBox;
			public final View btnRemove;
			public final ImageView warningImageView;
			public final ImageView imgBadgeUnsynced;
			
			public ViewHolder(View root) {
				this.root = root;						
				this.table = (TableLayout)root.findViewById(R.id.table);
				this.checkBox = (CompoundButton)root.findViewById(R.id.checkbox);
				this.btnRemove = root.findViewById(R.id.btn_remove);
				this.warningImageView = (ImageView)root.findViewById(R.id.warning_image_view);
				this.imgBadgeUnsynced = (ImageView)root.findViewById(R.id.img_badge_unsynced); 
			}

		}

		/**
		 * One caption/value pair. It is stored as its root view's tag, so it can be recovered from
		 * a table child or taken from the cache.
		 */
		private class Row {
			
			public final View root;
			public final TextView caption;
			public final TextView value;
			
			public Row(View root) {
				this.root = root;
				this.caption = (TextView)root.findViewById(R.id.caption);
				this.value = (TextView)root.findViewById(R.id.value);				
			}
			
		}
		
	}
	
	
	/**
	 * Removes a cash ticket directly when cash-ticket syncing is off, when this bus is already the
	 * locked one, or when the database is in offline mode; the screen then closes. Otherwise it
	 * starts a LockBusFragment carrying the ticket id. onLockBusFragmentDone calls this method
	 * again, and the conditions are checked again at that point.
	 */
	private void removeTicketForCash(IAwsTicketId ticketId) {
		AwsBusId lockedBusId = gct.getCommonDb().getLockedBusId();
		if (gct.getSharedPrefDb().getTicketsForCashSynced() && 
				!EqualsUtils.equalsCheckNull(activityParam.busId, lockedBusId) &&
				!ticketsDb.isOfflineMode()) {
			// A null check, so repeated requests while a lock is running start no second fragment.
			if (lockBusFragment == null) {
				// Stored bus info is preferred even when old, and the info passed in the Intent is
				// used only when none is stored.
				AwsBusPlanAndListInfo busPlanAndListInfo = gct.getCommonDb().getBusInfoEvenIfTooOld(activityParam.busId);
				if (busPlanAndListInfo == null) {
					busPlanAndListInfo = activityParam.busPlanAndListInfo;					
				}
				lockBusFragment = LockBusFragment.newInstance(new LockBusFragmentParam(activityParam.busId, busPlanAndListInfo, activityParam.stopInd, 0, new LockBusFragmentData(ticketId)));
				// commitAllowingStateLoss lets the transaction commit even after the state has
				// been saved, instead of throwing.
				getSupportFragmentManager().beginTransaction().add(lockBusFragment, LockBusFragment.FRAGMENT_TAG).commitAllowingStateLoss();
			}
		} else {
			ticketsDb.removeTicketForCash(ticketId);
			finish();
		}
	}
	
	/**
	 * Carries the ticket id through the lock fragment's parameter and back to
	 * onLockBusFragmentDone.
	 */
	private static class LockBusFragmentData extends ApiParcelable {
		
		public static final ApiCreator<LockBusFragmentData> CREATOR = new ApiCreator<LockBusFragmentData>() {
			public LockBusFragmentData create(ApiDataInput in) { return new LockBusFragmentData(in); }
			public LockBusFragmentData[] newArray(int size) { return new LockBusFragmentData[size]; }
		};

		public final IAwsTicketId ticketId;
		
		public LockBusFragmentData(IAwsTicketId ticketId) {
			this.ticketId = ticketId;
		}
		
		public LockBusFragmentData(ApiDataInput in) {
			// The field is typed by interface, so it is written with writeWithName and read with
			// readParcelableWithName; the two calls must stay paired.
			this.ticketId = in.readParcelableWithName();			
		}

		@Override
		public void save(ApiDataOutput out, int parcelableFlags) {
			out.writeWithName(ticketId, parcelableFlags);
		}
		
	}
	
}

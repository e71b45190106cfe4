/*
 * Builds an ACTION_SEND intent that shares a bus's ticket list as email text.
 * createIntentSendBusData walks the tickets from last to first, prepending each ticket's rows from
 * getMailTicketLine and a stop header from getMailHeaderLine whenever the boarding stop changes.
 * The rows are then rendered one of two ways, chosen by a shared preference: as space-padded
 * monospace columns through getHtmlTable and getHtmlTableRow, or as "; "-separated text. The MIME
 * type, recipient and subject come from shared preferences and the bus id.
 */
package com.bellenor.tt.amsbus.client.android.utils;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TypefaceSpan;

import com.bellenor.liban.base.Exceptions;
import com.bellenor.tt.amsbus.client.android.R;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo;
import com.bellenor.tt.amsbus.client.android.api.AwsEnums;
import com.bellenor.tt.amsbus.client.android.api.AwsTickets;
import com.bellenor.tt.amsbus.client.android.common.GlobalContext;
import com.bellenor.tt.amsbus.client.android.db.SharedPrefDb;
import com.bellenor.tt.amsbus.client.android.db.TicketsDb;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class ShareUtils
{
	public static Intent createIntentSendBusData(Context context, AwsBusInfo.AwsBusId busId, boolean isJrPeriodic, AwsBusInfo.AwsBusPlanAndListInfo busInfo, TicketsDb tickets)
	{
		GlobalContext app = GlobalContext.get();
		// Occupancies are indexed by route stop, so each ticket's getIFrom() value must be a valid
		// index into that list.
		ImmutableList<Integer> occupanciesAr = tickets.getOccupancies(busInfo);
		ImmutableList<AwsTickets.AwsTicketListItem> ticketsAr = tickets.getTickets(busInfo);
		List<List<String>> mailLines = new ArrayList<List<String>>();

		boolean alignColumns = app.getSharedPrefDb().getEmailAlignColumns();

		// Runs of adjacent tickets with the same getIFrom() form one group. Tickets are visited
		// last to first and every row is inserted at index 0, so the list ends up in forward
		// order. Example: boarding stops 0, 0, 2 give header 0, ticket, ticket, blank row, header
		// 2, ticket. A later group gets its header only when its stop occupancy is above zero, and
		// a blank row is put before that header.
		int iLastTo = -1;
		for (int iTicket = ticketsAr.size() - 1; iTicket >= 0; iTicket--) {
			AwsTickets.AwsTicketListItem ticket = ticketsAr.get(iTicket);
			if (ticket.getIFrom() != iLastTo) {
				if (iLastTo >= 0) {
					if (occupanciesAr.get(iLastTo) > 0) {
						List<String> busLine = new ArrayList<String>();
						busLine.add(getMailHeaderLine(context, busInfo, occupanciesAr, iLastTo, alignColumns));
						mailLines.add(0, busLine);
						mailLines.add(0, new ArrayList<String>());
					}
				}

				iLastTo = ticket.getIFrom();
			}

			// Using addAll at index 0 keeps a reserve row above its ticket row.
			mailLines.addAll(0, getMailTicketLine(context, busInfo, ticket, tickets.isTicketConfirmed(ticket)));
		}

		// The first group always gets a header, with no blank row before it; with no tickets the
		// text is empty.
		if (ticketsAr.size() > 0) {
			List<String> busLine = new ArrayList<String>();
			busLine.add(getMailHeaderLine(context, busInfo, occupanciesAr, iLastTo, alignColumns));
			mailLines.add(0, busLine);
		}


		CharSequence mailText;
		if (alignColumns) {
			// These flags match the cell order of getMailTicketLine rows, so only place (index 1)
			// and price (index 3) are padded on the left.
			mailText = new SpannableString(getHtmlTable(mailLines, new boolean[] { false, true, false, true, false, false, false }));
			// monospace font so the padded columns line up
			((SpannableString)mailText).setSpan(new TypefaceSpan("monospace"), 0, mailText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			// Cells of a row are joined with "; " and rows with newlines; an empty row becomes a
			// blank line.
			StringBuilder sb = new StringBuilder();
			for (List<String> busLine : mailLines) {

				StringBuilder sbLine = new StringBuilder();
				for (int i = 0; i < busLine.size(); i++) {
					sbLine.append(busLine.get(i));
					if (i + 1 < busLine.size()) {
						sbLine.append("; ");
					}
				}
				sb.append(sbLine).append("\n");
			}
			mailText = sb.toString();
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		// Any email type other than the three handled here throws.
		switch (app.getSharedPrefDb().getEmailType()) {
			case SharedPrefDb.EMAIL_TYPE_MSG_RFC822:
				intent.setType("message/rfc822");
				break;
			case SharedPrefDb.EMAIL_TYPE_TEXT_HTML:
				intent.setType("text/html");
				break;
			case SharedPrefDb.EMAIL_TYPE_TEXT_PLAIN:
				intent.setType("text/plain");
				break;
			default:
				throw new Exceptions.NotImplementedException();

		}
		// The recipient is set only when a default address is stored.
		String email = app.getSharedPrefDb().getDefaultEmailAddress();
		if (!TextUtils.isEmpty(email)) {
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ email });
		}
		// The subject is the connection reference date as dd.MM.yyyy, then "; " and the bus full
		// name.
		intent.putExtra(Intent.EXTRA_SUBJECT, TimeAndDistanceUtils.getDateToString(context, busId.getConnectionId().getDtRefDate().toDateTime(), false, false) + "; "
				+ busId.getBusFullName(context, isJrPeriodic));
		intent.putExtra(Intent.EXTRA_TEXT, mailText);
		return intent;
	}

	/**
	 * Fills the ^date^, ^time^, ^stop^ and ^occupancy^ placeholders of the stop header template
	 * from route stop iStop. That index must be valid for both getAoRoute() and occupanciesAr.
	 */
	private static String getMailHeaderLine(Context context, AwsBusInfo.AwsBusPlanAndListInfo busInfo, ImmutableList<Integer> occupanciesAr, int iStop, boolean alignColumns)
	{
		AwsBusInfo.AwsStopInfo stopInfo = busInfo.getAoRoute().get(iStop);
		return context.getString(R.string.email_list_stop_header)
				.replace("^date^", TimeAndDistanceUtils.getDateToString(context, stopInfo.getDtDepart(), false, false))
				.replace("^time^", TimeAndDistanceUtils.getTimeToString(context, stopInfo.getDtDepart().getMinuteOfDay()))
				.replace("^stop^", stopInfo.getSNazZast())
				.replace("^occupancy^", String.valueOf(occupanciesAr.get(iStop)));
	}

	/**
	 * Returns the rows for one ticket. A reserved ticket first gets a single-cell row from the
	 * reserve template. Every ticket then gets a main row of six cells, or seven when a passenger
	 * name is present. The cell order must stay in step with the alignment flags in
	 * createIntentSendBusData.
	 */
	private static List<List<String>> getMailTicketLine(Context context, AwsBusInfo.AwsBusPlanAndListInfo busInfo, AwsTickets.AwsTicketListItem ticket, boolean isTicketConfirmed)
	{
		List<List<String>> ticketLines = new ArrayList<List<String>>();

		if ((ticket.getIFlags() & AwsEnums.FLAGS.RESERVE) != 0) {
			String ticketLine = context.getString(R.string.email_list_reserve_header).replace("^transCode^", ticket.getSTransCode());
			if (ticket.getDtXRes() != null) {
				ticketLine = ticketLine.replace("^datetime^", TimeAndDistanceUtils.getDateTimeToString(context, ticket.getDtXRes(), false, false, true));

			} else {
				// A reserved ticket without getDtXRes() shows "??" in place of the date and time.
				ticketLine = ticketLine.replace("^datetime^", "??");
			}
			List<String> ticketLineList = new ArrayList<String>();
			ticketLineList.add(ticketLine);
			ticketLines.add(ticketLineList);
		}

		List<String> ticketLineList = new ArrayList<String>();
		ticketLineList.add(isTicketConfirmed ? "X" : "-");
		ticketLineList.add(String.valueOf(ticket.getIPlace()));
		// The code cell is blank for reserved tickets and for cash tickets without a code. Other
		// tickets without a code get "@", and all remaining tickets show the code itself.
		if ((ticket.getIFlags() & AwsEnums.FLAGS.RESERVE) != 0) {
			ticketLineList.add("");
		} else if (ticket.isTicketForCash() && TextUtils.isEmpty(ticket.getSTransCode())) {
			ticketLineList.add("");
		} else if (TextUtils.isEmpty(ticket.getSTransCode())) {
			ticketLineList.add("@");
		} else {
			ticketLineList.add(ticket.getSTransCode());
		}

		// A negative price leaves the cell blank.
		if (ticket.getIPrice() >= 0) {
			ticketLineList.add(TimeAndDistanceUtils.getPriceText(context, ticket));
		} else {
			ticketLineList.add("");
		}

		if (!TextUtils.isEmpty(ticket.getSFareType())) {
			ticketLineList.add(ticket.getSFareType());
		} else {
			if (ticket.isTicketForCash()) {
				ticketLineList.add(context.getString(R.string.value_for_cash));
			} else {
				ticketLineList.add("");
			}
		}

		// The destination name is looked up in the route by getITo(), so that index must be in
		// range.
		ticketLineList.add(busInfo.getAoRoute().get(ticket.getITo()).getSNazZast());
		if (!TextUtils.isEmpty(ticket.getSPassengerName())) {
			ticketLineList.add(ticket.getSPassengerName());
		}
		ticketLines.add(ticketLineList);


		return ticketLines;
	}

	/**
	 * Pads cells into plain-text columns separated by one space. Widths come only from rows with
	 * two or more cells, so single-cell header and reserve rows never widen column 0 and are
	 * printed as they are. Example: rows ["X","12","AB1"] and ["-","3","ABCD"] give widths 1, 2
	 * and 4.
	 */
	private static String getHtmlTable(List<List<String>> lines, boolean[] alignToRight)
	{
		int columnsCount = 0;
		for (List<String> line : lines) {
			columnsCount = Math.max(columnsCount, line.size());
		}

		int[] columnsMaxWidth = new int[columnsCount];
		for (List<String> line : lines) {
			if (line.size() > 1) { // don't process 1-size lines
				for (int i = 0; i < line.size(); i++) {
					columnsMaxWidth[i] = Math.max(columnsMaxWidth[i], line.get(i).length());
				}
			}
		}

		StringBuilder sb = new StringBuilder();
		for (List<String> line : lines) {
			sb.append(getHtmlTableRow(line, columnsMaxWidth, alignToRight)).append("\n");
		}
		return sb.toString();
	}

	/**
	 * Pads each cell to its column width on the side its flag chooses; a missing flag means left
	 * alignment. Example: ["-","3","ABCD"] with widths 1, 2, 4 and flags false, true, false gives
	 * "-  3 ABCD".
	 */
	private static String getHtmlTableRow(List<String> line, int[] columnsMaxWidth, boolean[] alignToRight)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < line.size(); i++) {
			String column = line.get(i);
			int maxWidth = columnsMaxWidth[i];
			if (alignToRight != null && alignToRight.length > i && alignToRight[i]) {
				while (column.length() < maxWidth) {
					column = " " + column;
				}
			} else {
				while (column.length() < maxWidth) {
					column = column + " ";
				}
			}
			sb.append(column);
			if (i + 1 < line.size()) {
				sb.append(" ");
			}
		}
		// Trimming drops the padding of a left-aligned last cell, so no row ends in blanks.
		return sb.toString().replaceAll("\\s+$", "");
	}
}

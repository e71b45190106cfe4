/*
 * Turns Joda-Time dates, times of day, durations and ticket prices into display strings, and
 * builds a DateTime from a date plus a minute offset. Minute counts outside one day are wrapped by
 * whole days. getDateTimeToString can show midnight as 24:00 of the previous day through the
 * allowMinutesAtEndOfDay path of getTimeToString.
 */
package com.bellenor.tt.amsbus.client.android.utils;

import android.content.Context;

import com.bellenor.tt.amsbus.client.android.R;
import com.bellenor.tt.amsbus.client.android.api.AwsEnums;
import com.bellenor.tt.amsbus.client.android.api.AwsTickets;

import java.text.DecimalFormat;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public class TimeAndDistanceUtils
{
	public static final DateTime MIN_VALUE_DATE_TIME_UTC = new DateTime(0, DateTimeZone.UTC); // 1. 1. 1970
	public static final DateTime MAX_VALUE_DATE_TIME_UTC = new DateTime(Long.MAX_VALUE, DateTimeZone.UTC);
	public static final DateMidnight MIN_VALUE_DATE_MIDNIGHT_UTC = new DateMidnight(0, DateTimeZone.UTC); // 1. 1. 1970

	public static final Duration MIN_VALUE_DURATION = new Duration(Long.MIN_VALUE);

	/**
	 * Shows at most two fraction digits, drops trailing zeros and uses the default locale's
	 * separator: 1250 / 100.0 prints as 12.5 and 1200 / 100.0 as 12.
	 */
	private final static DecimalFormat decimalFormat = new DecimalFormat("#.##");


	public static String getDateTimeToString(Context context, DateTime dt, boolean isJrPeriodic, boolean omitYear, boolean allowMinutesAtEndOfDay) {
		int minuteOfDay = dt.getMinuteOfDay();
		if (minuteOfDay == 0 && allowMinutesAtEndOfDay) {
			// Midnight is shown as 24:00 of the day before, so 06.07.2024 00:00 becomes "24:00
			// 05.07.2024".
			return getTimeToString(context, DateTimeConstants.MINUTES_PER_DAY, allowMinutesAtEndOfDay) + " " + getDateToString(context, dt.minusDays(1), isJrPeriodic, omitYear);
		} else {
			return getTimeToString(context, minuteOfDay) + " " + getDateToString(context, dt, isJrPeriodic, omitYear);
		}
	}

	public static String getDateToString(Context context, DateTime dt, boolean isJrPeriodic, boolean omitYear)
	{
		if (omitYear) {
			// For example, "05.07." instead of "05.07.2024".
			return dt.toString("dd.MM.");
		} else {
			return dt.toString("dd.MM.yyyy");
		}
	}

	public static String getTimeToString(Context context, int iMinutes) {
		return getTimeToString(context, iMinutes, false);
	}

	/**
	 * Wraps the minute count into one day by whole days and prints HH:mm. Without
	 * allowMinutesAtEndOfDay the range is 0 to 1439, so 1440 prints 00:00. With it the range is 0
	 * to 1440, so 1440 prints 24:00. Example: -30 becomes 1410, which prints "23:30".
	 */
	public static String getTimeToString(Context context, int iMinutes, boolean allowMinutesAtEndOfDay)
	{
		while (iMinutes < 0) {
			iMinutes += DateTimeConstants.MINUTES_PER_DAY;
		}
		if (allowMinutesAtEndOfDay) {
			while (iMinutes > DateTimeConstants.MINUTES_PER_DAY) {
				iMinutes -= DateTimeConstants.MINUTES_PER_DAY;
			}
		} else {
			while (iMinutes >= DateTimeConstants.MINUTES_PER_DAY) {
				iMinutes -= DateTimeConstants.MINUTES_PER_DAY;
			}
		}

		return String.format("%02d", iMinutes / 60) + ":" +  String.format("%02d", iMinutes % 60);
	}

	/**
	 * Moves the date by one day for every 1440 minutes out of range, so -30 on 05.07 gives 04.07
	 * 23:30 and 1500 gives 06.07 01:00. The result is built in the default time zone.
	 */
	public static DateTime createDateTime(DateMidnight date, int iMinutes)
	{
		while (iMinutes < 0) {
			iMinutes += DateTimeConstants.MINUTES_PER_DAY;
			date = date.minusDays(1);
		}
		while (iMinutes >= DateTimeConstants.MINUTES_PER_DAY) {
			iMinutes -= DateTimeConstants.MINUTES_PER_DAY;
			date = date.plusDays(1);
		}

		return new DateTime(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), iMinutes / 60, iMinutes % 60, 0, 0);
	}

	/**
	 * Hours are left out when zero. Minutes appear when non-zero or when the whole duration is
	 * under a minute. So 90 minutes gives hours and minutes joined by ", ", 2 hours gives hours
	 * alone, and 30 seconds gives 0 minutes.
	 */
	public static String getDurationToString(Context context, Duration dur)
	{
		String result = "";
		if (getDurationHours(dur) != 0) {
			result = getDurationHours(dur) + " " + context.getString(R.string.hours_abbrev);
		}

		if (getDurationMinutesPart(dur) != 0 || dur.getStandardSeconds() < 60) {
			if (result.length() > 0) {
				result += ", ";
			}
			result += getDurationMinutesPart(dur) + " " + context.getString(R.string.minutes_abbrev);
		}

		return result;
	}

	/**
	 * Both helpers truncate toward zero, so 5400 seconds gives 1 hour and a minutes part of 30.
	 */
	public static int getDurationHours(Duration dur) {
			return (int)(dur.getStandardSeconds() / 3600);
	}

	public static int getDurationMinutesPart(Duration dur) {
			return (int)((dur.getStandardSeconds() % 3600) / 60);
	}

	public static String getPriceText(Context context, AwsTickets.AwsTicketListItem ticket)
	{
		// getIPrice() is divided by 100 before formatting, and then a space and the currency
		// symbol for getICurrency() follow.
		return decimalFormat.format(ticket.getIPrice() / 100.0) + " " +
				AwsEnums.CURRENCY.getCurrencySymbol(ticket.getICurrency());
	}
}

/*
 * Converts Joda instants to and from the "/Date(millis±hhmm)/" text form; convertJSONToDateTime
 * parses what convertDateTimeToJSON prints.
 */
package com.bellenor.tt.amsbus.client.android.api;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.ReadableInstant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AwsUtils {

	/**
	 * The "Z" pattern prints the zone offset, so 1000 ms in zone +01:00 becomes
	 * "/Date(1000+0100)/".
	 */
	public static String convertDateTimeToJSON(ReadableInstant ri) {
		DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("Z");
		return "/Date(" + ri.getMillis() + dateTimeFormatter.print(ri) + ")/";
	}
	
	
	/**
	 * With an offset, the zone is rebuilt from it; without one, the instant gets the default zone.
	 */
	public static DateTime convertJSONToDateTime(String s) {
		String s2 = s.replace("/Date(", "").replace(")/", "");
		// splits millis from an optional zone offset such as +0100
		String[] split = s2.split("[+-]");
		
		long ms = Long.parseLong(split[0]);
		
		if (split.length == 2) {
			// Puts a colon before the last two digits so forID accepts the offset, so "0100"
			// becomes "01:00".
			String tmp = split[1].substring(0, split[1].length() - 2) + ":" + split[1].substring(split[1].length() - 2);
            if (s2.contains("+")) { 
                return new DateTime(ms, DateTimeZone.forID("+" + tmp)); 
            } else if (s2.contains("-")) { 
                return new DateTime(ms, DateTimeZone.forID("-" + tmp)); 
            }
            throw new RuntimeException("convertJSONToDateTime (1)");
        } else if (split.length == 1) {
        	return new DateTime(ms);
        } else {
        	throw new RuntimeException("convertJSONToDateTime (2)");
        }
	}
}

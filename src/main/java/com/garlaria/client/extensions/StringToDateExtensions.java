/*
 * Fills a text template with parts of a calendar date, replacing each placeholder with the
 * matching field in plain or zero padded form, plus weekday and month names and an am or pm mark.
 * Numbers come from the Calendar fields; names come from SimpleDateFormat in the default locale,
 * applied to the calendar's time.
 */
package com.garlaria.client.extensions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class StringToDateExtensions {
    // Replaces placeholders such as {day}, {month:2} or {hour-12} in the format string with the
    // matching values of the given date.
    public static String stringFromDate(Calendar date, String formatString) {
        // A null date gives null whatever the format; a null format with a real date throws at the
        // first replace.
        if (date == null) {
            return null;
        }

        Date javaDate = date.getTime();

        // Replace the numeric symbols, each in plain and zero padded form.
        String dayString = "" + date.get(Calendar.DAY_OF_MONTH);
        formatString = formatString.replace("{day}", dayString);
        if (dayString.length() < 2) { dayString = "0" + dayString; }
        formatString = formatString.replace("{day:2}", dayString);

        // Calendar months count from 0, so the first month gives "1" and "01".
        String monthString = "" + (date.get(Calendar.MONTH) + 1);
        formatString = formatString.replace("{month}", monthString);
        if (monthString.length() < 2) { monthString = "0" + monthString; }
        formatString = formatString.replace("{month:2}", monthString);

        String yearString = "" + date.get(Calendar.YEAR);
        formatString = formatString.replace("{year}", yearString);
        // A four digit year keeps its last two digits for {year:2}; a year of any other length is
        // used whole.
        if (yearString.length() == 4) { yearString = yearString.substring(2, 4); }
        formatString = formatString.replace("{year:2}", yearString);

        String millisecondString = "" + date.get(Calendar.MILLISECOND);
        formatString = formatString.replace("{millisecond}", millisecondString);
        if (millisecondString.length() < 3) { millisecondString = "0" + millisecondString; }
        formatString = formatString.replace("{millisecond:3}", millisecondString);

        String secondString = "" + date.get(Calendar.SECOND);
        formatString = formatString.replace("{second}", secondString);
        if (secondString.length() < 2) { secondString = "0" + secondString; }
        formatString = formatString.replace("{second:2}", secondString);

        String minuteString = "" + date.get(Calendar.MINUTE);
        formatString = formatString.replace("{minute}", minuteString);
        if (minuteString.length() < 2) { minuteString = "0" + minuteString; }
        formatString = formatString.replace("{minute:2}", minuteString);

        String hour12String = "" + date.get(Calendar.HOUR);
        // Calendar.HOUR runs 0 to 11, so 0, at midnight or noon, shows as 12; 3 pm shows as "3"
        // and "03".
        if (hour12String.equals("0")) {
            hour12String = "12";
        }
        formatString = formatString.replace("{hour-12}", hour12String);
        if (hour12String.length() < 2) { hour12String = "0" + hour12String; }
        formatString = formatString.replace("{hour-12:2}", hour12String);

        String hour24String = "" + date.get(Calendar.HOUR_OF_DAY);
        formatString = formatString.replace("{hour-24}", hour24String);
        if (hour24String.length() < 2) { hour24String = "0" + hour24String; }
        formatString = formatString.replace("{hour-24:2}", hour24String);

        // Do string type results further down
        formatString = formatString.replace("{weekday-short}", new SimpleDateFormat("EEE").format(javaDate));
        formatString = formatString.replace("{weekday-long}", new SimpleDateFormat("EEEE").format(javaDate));
        formatString = formatString.replace("{month-short}", new SimpleDateFormat("MMM").format(javaDate));
        formatString = formatString.replace("{month-long}", new SimpleDateFormat("MMMM").format(javaDate));

        String amPmValue = "";
        // AM_PM is 0 before noon and 1 from noon on.
        if (date.get(Calendar.AM_PM) == 0) { amPmValue = "am"; } else { amPmValue = "pm"; }
        formatString = formatString.replace("{am-pm}", amPmValue);
        formatString = formatString.replace("{am-pm}", amPmValue.toUpperCase());
        return formatString;
    }
}

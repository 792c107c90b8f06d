package com.torvarel.kisskiss.session;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class DateUtils {

    /**
     * Parses an ISO-8601 date-time. A value without a zone ('Z' or an offset) gets a 'Z', so it is
     * read as UTC.
     * Input that cannot be parsed yields the current time rather than an exception.
     */
    public static Date parseIsoDate( String dateString ) {
        // Null or empty input is passed on unchanged.
        if ( dateString != null && dateString.length() > 0 && !dateString.matches( ".*T.*[Z+-].*" ) ) {
            dateString += "Z";
        }

        DateTimeFormatter fmt = ISODateTimeFormat.dateTime();
        Date result;
        try {
            result = fmt.parseDateTime(dateString).toDate();
        }
        catch (UnsupportedOperationException | IllegalArgumentException | NullPointerException e) {
            e.printStackTrace();
            result = Calendar.getInstance().getTime();
        }

        return result;
    }

    public static String formatDate(Date date)
    {
        // Long month name in the device locale and zone, e.g. "March 5, 2015".
        SimpleDateFormat format = new SimpleDateFormat( "MMMM d, yyyy", Locale.getDefault() );
        format.setTimeZone( TimeZone.getDefault() );
        return format.format(date);
    }

    public static String formatDateTime(Date date)
    {
        // Same as formatDate plus a 12-hour time, e.g. "March 5, 2015, 4:07 PM".
        SimpleDateFormat format = new SimpleDateFormat( "MMMM d, yyyy, h:mm a", Locale.getDefault() );
        format.setTimeZone(TimeZone.getDefault());
        return format.format(date);
    }
}

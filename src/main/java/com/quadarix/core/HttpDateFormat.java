package com.quadarix.core;

import android.os.Build;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Class for parsing and formatting dates in a fixed set of formats.<br/>
 * These are:
 * <ul>
 *  <li>RFC</li>
 *  <li>ISO8601 (with or without milliseconds)</li>
 *  <li>UTC</li>
 *  <li>YMD (year-month-day)</li>
 * </ul>
 */
final class HttpDateFormat
{
    /**
     * Shared by formatRfc and nowIso8601, which overwrite it on every call; it holds no state of
     * its own between calls.
     */
    private static SimpleDateFormat formatter;
    /**
     * Insertion order matters: parseDate tries the formats in this order and keeps the first that
     * parses.
     */
    private static final LinkedHashMap<String, SimpleDateFormat> formats;

    static
    {
        formats = new LinkedHashMap<>(4);
        formats.put("RFC", new SimpleDateFormat    ("EEE, dd MMM yyyy HH:mm:ss Z", Locale.UK));
        // Before API 24 SimpleDateFormat does not accept the XXX zone pattern, so older devices
        // use Z (e.g. +0000) instead of an ISO offset like +00:00.
        if       (Build.VERSION.SDK_INT < 24)
                  formats.put("ISO8601", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.UK));
        else
                  formats.put("ISO8601", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.UK));
        // ISO 8601 without milliseconds; tried before YMD, which would parse just the date part.
        formats.put("ISO8601S", new SimpleDateFormat(Build.VERSION.SDK_INT < 24 ? "yyyy-MM-dd'T'HH:mm:ssZ" : "yyyy-MM-dd'T'HH:mm:ssXXX", Locale.UK));
        // Same layout as RFC but with milliseconds and a zone name instead of a numeric offset.
        formats.put("UTC", new SimpleDateFormat    ("EEE, dd MMM yyyy HH:mm:ss.SSS z", Locale.UK));
        formats.put("YMD", new SimpleDateFormat    ("yyyy-MM-dd", Locale.UK));
    }

    /**
     * Parse a date, trying each of the known formats in turn.
     * @param text Date in one of the accepted formats.
     * @return Parsed date, or null if no format matched.
     */
    static synchronized Date parseDate(String text)
    {
        Date ret = null;

        if(text == null)
            return null;

        // The formats are shared static instances, so they are only used while holding the
        // class lock.
        for (String key : formats.keySet())
        {
            try
            {
                SimpleDateFormat dateFormat = formats.get(key);
                // Sets GMT as the default zone for text that carries no zone of its own, such as a
                // YMD date.
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                ret = dateFormat.parse(text);
                // The first format that parses wins; leniency is left as is, so a looser earlier
                // format can accept text meant for a later one.
                break;
            }
            catch (NumberFormatException e)
            {
                continue;
            }
            catch (ParseException e)
            {
                continue;
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
                continue;
            }
        }

        return ret;
    }

    /**
     * Format date.
     */
    static synchronized String formatDate(Date date, String format)
    {
        SimpleDateFormat f = formats.get(format);
        // Unknown format keys give null rather than an exception.
        if(f == null)
            return null;

        f.setLenient(false);
        f.setTimeZone(TimeZone.getTimeZone("GMT")); // DateFormat is not thread safe.
        return f.format(date);
    }

    static synchronized String formatRfc(long timeInMillis)
    {
        formatter = formats.get("RFC");
        // Uses UTC here where other methods use GMT; both give the same offset.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        return formatter.format(new Date(timeInMillis));
    }

    static synchronized String nowIso8601()
    {
        long    curTimeMillis = System.currentTimeMillis();
        Date    curDate       = new Date(curTimeMillis);

        formatter = formats.get("ISO8601");

        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        return formatter.format(curDate.getTime());
    }
}

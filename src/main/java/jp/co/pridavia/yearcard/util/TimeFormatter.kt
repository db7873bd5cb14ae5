/*
 * Splits a remaining-milliseconds span into day, hour, minute and second strings for a countdown
 * display, and parses a server time string into epoch milliseconds. Each unit method converts the
 * whole span to its unit, then keeps only the remainder within the next larger unit.
 */
package jp.co.pridavia.yearcard.util

import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit

class TimeFormatter {
    companion object {
        @JvmStatic
        fun formatDays(millisTillExpiry: Long): String {
            val days = TimeUnit.MILLISECONDS.toDays(millisTillExpiry)
            return java.lang.Long.toString(days)
        }

        @JvmStatic
        fun formatHours(millisTillExpiry: Long): String {
            val hours = TimeUnit.MILLISECONDS.toHours(millisTillExpiry)
            // Example: 90,061,000 ms is 25 whole hours, so this returns "01", while formatDays
            // returns "1" and the minute and second methods each return "01".
            return String.format("%02d", hours % 24)
        }

        @JvmStatic
        fun formatMinutes(millisTillExpiry: Long): String {
            val minutes = TimeUnit.MILLISECONDS.toMinutes(millisTillExpiry)
            return String.format("%02d", minutes % 60)
        }

        @JvmStatic
        fun formatSeconds(millisTillExpiry: Long): String {
            val seconds = TimeUnit.MILLISECONDS.toSeconds(millisTillExpiry)
            return String.format("%02d", seconds % 60)
        }

        @JvmStatic
        fun parseServerTime(serverTime: String, format: String): Long {
            // SimpleDateFormat uses the default locale here, and it throws ParseException when the
            // start of the string does not match the pattern.
            return SimpleDateFormat(format).parse(serverTime)!!.time
        }
    }
}

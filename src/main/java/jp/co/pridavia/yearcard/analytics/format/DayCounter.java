package jp.co.pridavia.yearcard.analytics.format;

import java.util.Date;

/**
 * Values sent with analytics events: day counts, card quantities and the stamp part of the card
 * log key.
 */
public class DayCounter {

    /**
     * Whole days from start to end. For example, 36 hours gives "1".
     */
    public static String countDays(Date start, Date end) {
        long days = (end.getTime() - start.getTime()) / (24 * 60 * 60 * 1000L);
        return String.valueOf(days);
    }

    public static String formatQuantity(int quantity) {
        return String.valueOf(quantity);
    }

    /**
     * Scale, alpha and type joined with "_", for example "1.0_0.0_1". The card log key separates
     * its fields with "/", so the result must not contain one.
     */
    public static String formatStampInfo(double scale, double alpha, int type) {
        return scale + "_" + alpha + "_" + type;
    }
}

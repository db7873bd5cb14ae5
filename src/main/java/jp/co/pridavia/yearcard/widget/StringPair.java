/*
 * Mutable holder for two public strings; both start as null.
 */
package jp.co.pridavia.yearcard.widget;

public class StringPair {
    public String primary;
    public String secondary;
}

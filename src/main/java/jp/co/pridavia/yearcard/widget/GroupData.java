/*
 * Mutable public-field holder for a label, heading, subheading, summary, notes and a list of
 * names.
 */
package jp.co.pridavia.yearcard.widget;

import java.util.List;

public class GroupData {
    public String label;
    public String heading;
    public String subheading;
    public String summary;
    public String notes;
    public List<String> names;
}

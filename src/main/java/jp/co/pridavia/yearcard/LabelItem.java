/*
 * Minimal label contract: its text, modified flag and identifier.
 */
package jp.co.pridavia.yearcard;

public interface LabelItem {
    String getText();
    boolean getModified();
    String getLabelIdentifier();
}

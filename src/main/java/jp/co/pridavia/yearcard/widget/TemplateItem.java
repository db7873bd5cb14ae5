/*
 * Plain holder for a template's group id, name and local sample image path.
 */
package jp.co.pridavia.yearcard.widget;

public class TemplateItem {
    public String groupId;
    public String templateName;
    public String imagePath;
}

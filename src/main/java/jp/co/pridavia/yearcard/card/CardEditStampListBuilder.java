/*
 * Builds the stamp items for the card editor, either by wrapping saved stamp items or by laying
 * out the template's stamps. With sourcePath set, each source item is wrapped and nothing else is
 * read. Otherwise, normal stamps become items built with argument 1 that use the stamp folder's
 * thumbnails, and fixed stamps become items built with argument 3 that use the previews, with
 * normal items listed first. Each template stamp's index picks its image in the folder, and its
 * width sets the scale. Set the inputs, call build with a context, then read getItems.
 */
package jp.co.pridavia.yearcard.card;

import android.content.Context;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.CardEditImageStampItem;
import jp.co.pridavia.yearcard.ImageStampItem;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateParam;
import jp.co.pridavia.yearcard.stamp.StampImageManager;

public class CardEditStampListBuilder {

    /**
     * Only tested for null; its value is not otherwise read here.
     */
    private String sourcePath;
    /**
     * Must be non-null whenever sourcePath is set.
     */
    private List<? extends ImageStampItem> sourceItems = null;
    private String stampFolder;
    private ArrayList<CardEditImageStampItem> items = null;
    private List<TemplateParam.Stamp> normalStamps;
    private List<TemplateParam.Stamp> fixedStamps;

    public void build(final Context context) {
        ArrayList<CardEditImageStampItem> newItems = new ArrayList<CardEditImageStampItem>();

        if (sourcePath != null) {
            for (ImageStampItem sourceItem : sourceItems) {
                CardEditImageStampItem item = new CardEditImageStampItem(sourceItem);
                newItems.add(item);
            }
            items = newItems;
            return;
        }

        if (normalStamps != null && normalStamps.size() > 0) {
            for (int i = 0; i < normalStamps.size(); i++) {
                final TemplateParam.Stamp stamp = normalStamps.get(i);

                CardEditImageStampItem newItem = new CardEditImageStampItem(1);

                newItem.centerX = stamp.center().x;
                newItem.centerY = stamp.center().y;

                // The loop index selects the image, so the i-th template stamp uses the i-th
                // thumbnail in stampFolder.
                String path = StampImageManager.getInstance().getThumbnailPath(context, stampFolder, i);
                newItem.path = path;

                Point size = StampImageManager.getInstance().getThumbnailSize(context, stampFolder, i);
                // Only widths set the scale. For example, a template stamp width of 200 and a
                // thumbnail width of 400 give 0.5.
                newItem.scale = (float) stamp.size.x / (float) size.x;
                newItems.add(newItem);
            }
        }

        if (fixedStamps != null && fixedStamps.size() > 0) {
            for (int i = 0; i < fixedStamps.size(); i++) {
                final TemplateParam.Stamp stamp = fixedStamps.get(i);

                CardEditImageStampItem newItem = new CardEditImageStampItem(3);

                newItem.centerX = stamp.center().x;
                newItem.centerY = stamp.center().y;

                // Fixed stamps use the preview image and its size instead of the thumbnail, and
                // their index restarts at 0 for this list.
                String path = StampImageManager.getInstance().getPreviewPath(context, stampFolder, i);
                newItem.path = path;

                Point size = StampImageManager.getInstance().getPreviewSize(context, stampFolder, i);
                newItem.scale = (float) stamp.size.x / (float) size.x;
                newItems.add(newItem);
            }
        }

        items = newItems;
    }

    public ArrayList<CardEditImageStampItem> getItems() {
        return items;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public void setSourceItems(List<? extends ImageStampItem> sourceItems) {
        this.sourceItems = sourceItems;
    }

    public void setStampFolder(String stampFolder) {
        this.stampFolder = stampFolder;
    }

    public void setNormalStamps(List<TemplateParam.Stamp> normalStamps) {
        this.normalStamps = normalStamps;
    }

    public void setFixedStamps(List<TemplateParam.Stamp> fixedStamps) {
        this.fixedStamps = fixedStamps;
    }
}

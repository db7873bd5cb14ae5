/*
 * Turns a list of photo items into edit items placed on a template's photo slots. Callers must set
 * sourceItems and photos, because build dereferences both; fallbackItems and shuffle are optional.
 * After build, getItems returns the result. build drops paths that point to missing files,
 * converts the items, optionally shuffles them, and matches them to slots by position. When there
 * are fewer items than slots, it tops up from the fallback list and then with empty items until
 * every slot is covered.
 */
package jp.co.pridavia.yearcard.card;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import jp.co.pridavia.yearcard.CardEditImageItem;
import jp.co.pridavia.yearcard.CardEditImageListUtil;
import jp.co.pridavia.yearcard.CardImageItem;
import jp.co.pridavia.yearcard.PhotoImageItem;
import jp.co.pridavia.yearcard.SelectPhotoImageItem;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateParam;

public class CardEditImageListBuilder {

    private List<? extends PhotoImageItem> sourceItems = null;
    /**
     * Read only when the converted source list is shorter than photos.
     */
    private List<? extends PhotoImageItem> fallbackItems;
    private boolean shuffle = false;
    private List<TemplateParam.Photo> photos = null;
    /**
     * Null until build runs.
     */
    private ArrayList<CardEditImageItem> items = null;

    /**
     * Copies the slot's origin and size onto the item. An item with neither a photo identifier nor
     * a temp cache identifier gets a fresh random UUID; existing identifiers are kept.
     */
    private void applyPhoto(final CardEditImageItem item, final TemplateParam.Photo photo) {
        item.left = photo.origin.x;
        item.top = photo.origin.y;
        item.width = photo.size.x;
        item.height = photo.size.y;

        if (item.photoIdentifier == null && item.tempCacheIdentifier == null) {
            item.tempCacheIdentifier = UUID.randomUUID().toString();
        }
    }

    public void build() {
        // A new list that holds the same item objects, so clearing paths below also changes the
        // caller's items.
        List<PhotoImageItem> checkedItems = new ArrayList<PhotoImageItem>();
        checkedItems.addAll(sourceItems);

        for (PhotoImageItem item : checkedItems) {
            // An item whose file is missing gets a null path. Only the three listed subtypes are
            // handled; any other PhotoImageItem keeps its path.
            if (item.getPath() == null
                    || !(new File(item.getPath()).exists())) {
                if (item instanceof CardImageItem) {
                    CardImageItem citem = (CardImageItem) item;
                    citem.path = null;
                } else if (item instanceof CardEditImageItem) {
                    CardEditImageItem cieitem = (CardEditImageItem) item;
                    cieitem.path = null;
                } else if (item instanceof SelectPhotoImageItem) {
                    SelectPhotoImageItem spiitem = (SelectPhotoImageItem) item;
                    spiitem.path = null;
                }
            }
        }

        ArrayList<CardEditImageItem> editItems = CardEditImageItem.fromSources(checkedItems);

        // Shuffling happens before slot assignment, so it changes which item lands in which slot.
        if (shuffle) {
            Collections.shuffle(editItems);
        }

        for (int i = 0; i < editItems.size(); i++) {
            final CardEditImageItem editImageItem = editItems.get(i);

            // Items beyond the slot count stay in the list but are disabled.
            if (i < photos.size()) {
                final TemplateParam.Photo photo = photos.get(i);
                this.applyPhoto(editImageItem, photo);
            } else {
                editImageItem.enabled = false;
            }
        }

        // For example, with 2 source items, 4 slots and a fallback of 3 whose first path is
        // already used, the other 2 fallback items are added, the list reaches 4, and no empty
        // items are needed.
        if (editItems.size() < photos.size()) {
            if (fallbackItems != null) {
                ArrayList<CardEditImageItem> fallbackEditItems =
                        CardEditImageItem.fromSources(fallbackItems);
                for (int i = 0; i < fallbackEditItems.size(); i++) {
                    // Stops as soon as every slot is filled, even if fallback items remain.
                    if (editItems.size() >= photos.size()) {
                        break;
                    }

                    CardEditImageItem editItem = fallbackEditItems.get(i);
                    if (!CardEditImageListUtil.containsPath(editItems, editItem.getPath())) {
                        // photoが足りない場合に、代替リストからまだ含まれていない画像を使用する
                        final TemplateParam.Photo photo = photos.get(editItems.size());
                        this.applyPhoto(editItem, photo);
                        editItems.add(editItem);
                    }
                }
            }

            // Any slots the fallback could not fill get new empty items, and applyPhoto gives each
            // one a random temp cache identifier if it has none.
            while (editItems.size() < photos.size()) {
                // photoが足りな場合に、ダミー画像を挿入する
                CardEditImageItem editItem = new CardEditImageItem();

                // 元の画像サイズと異なり、テンプレートのサイズに編集をする為
                final TemplateParam.Photo photo = photos.get(editItems.size());
                this.applyPhoto(editItem, photo);
                editItems.add(editItem);
            }
        }

        items = editItems;
    }

    public ArrayList<CardEditImageItem> getItems() {
        return items;
    }

    public void setSourceItems(List<? extends PhotoImageItem> value) {
        sourceItems = value;
    }

    public void setFallbackItems(List<? extends PhotoImageItem> items) {
        fallbackItems = items;
    }

    public void setShuffle(final boolean value) {
        shuffle = value;
    }

    public void setPhotos(final List<TemplateParam.Photo> value) {
        photos = value;
    }
}

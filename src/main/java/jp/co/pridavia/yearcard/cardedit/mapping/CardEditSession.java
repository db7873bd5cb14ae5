/*
 * Holds one shared, lazily created set of card-editing state as public mutable fields that any
 * caller can read or assign: selected photos, image, label and stamp items, card info, product
 * type, background and text fields.
 */
package jp.co.pridavia.yearcard.cardedit.mapping;

import java.util.ArrayList;

import jp.co.pridavia.yearcard.CardEditBackgroundItem;
import jp.co.pridavia.yearcard.CardEditCardInfo;
import jp.co.pridavia.yearcard.CardEditImageItem;
import jp.co.pridavia.yearcard.CardEditImageStampItem;
import jp.co.pridavia.yearcard.CardEditLabelItem;
import jp.co.pridavia.yearcard.CardEditStampItem;
import jp.co.pridavia.yearcard.SelectPhotoImageItem;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;

/**
 * Settings for edit card creation information.
 */
public class CardEditSession {

    private static CardEditSession instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static CardEditSession getInstance() {
        if(instance == null) {
            instance = new CardEditSession();
        }
        return instance;
    }
    public ArrayList<SelectPhotoImageItem> selectPhotoItems;
    public ArrayList<CardEditImageItem> imageItems;
    public ArrayList<CardEditLabelItem> labelItems;
    public CardEditStampItem stampItem;
    public ArrayList<CardEditImageStampItem> imageStampItems;
    public CardEditCardInfo cardInfo;
    public ProductList.Type productType;
    public CardEditBackgroundItem backgroundItem;
    public String message;
    public String name;
    public String note;
    
    /**
     * Treats a null list as empty and returns 0 rather than failing.
     */
    public int getSelectPhotoCount() {
        return (selectPhotoItems != null) ? selectPhotoItems.size() : 0;
    }

    /**
     * Resets only the photo selection and product type; every other field keeps its value, so
     * callers that need a full reset must clear the rest themselves.
     */
    public void clear() {
        selectPhotoItems = null;
        productType = null;
    }

}

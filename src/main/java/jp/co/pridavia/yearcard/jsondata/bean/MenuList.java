/*
 * Parses the menu JSON into ordered categories, each holding a list of menus. Every menu's
 * transitionPage string is mapped to a MenuType to choose its destination. A menu can also supply
 * its image asynchronously: a cached bitmap is returned straight away, otherwise the image is
 * downloaded on a worker thread and handed back through a Handler on the calling thread. fromJson
 * is the only way to build instances.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.co.pridavia.yearcard.util.ImageCacheUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuList
{
    public static final String JSON_FILE_NAME = "MenuList.json";

    /**
     * Set only by fromJson; when parsing fails partway, it holds the categories parsed before the
     * failure.
     */
    private List<Category> categories;

    /**
     * Each constant carries the transitionPage string that selects it; Unknown is the fallback.
     */
    public enum MenuType
    {
        News("news"),
        Otameshi("otameshi"),
        Settings("config"),
        Terms("terms"),
        Privacy("privacy"),
        Facebook("facebook"),
        Survey("survey"),
        TutorialMovie("tutorial"),
        Members("mypage"),
        Faq("question"),
        OrderStatus("order_status"),
        Licenses("license"),
        ProductInfo("product"),
        PriceInfo("price"),
        DeliveryDate("delivery_date"),
        Campaign("okuru"),
        WebView("others"),
        AddressService("address"),
        Friend("friend"),
        Unknown("");

        private String id;

        MenuType(String id)
        {
            this.id = id;
        }

        /**
         * Linear scan with an exact, case-sensitive match. Unmatched or null input gives Unknown,
         * because id.equals(null) is always false.
         */
        public static MenuType find(String transitionPage)
        {
            MenuType result = Unknown;

            for (MenuType menuType : values())
            {
                if (menuType.id.equals(transitionPage))
                {
                    result = menuType;
                    break;
                }
            }

            return result;
        }
    }

    public static class Menu
    {
        public MenuType type;
        public String title;
        public String transitionPage;
        public String note;
        public String image;
        public String imageUrl;

        public interface GetImageCallback
        {
            void onGetImage(Bitmap image);
        }

        /**
         * Needs a Looper on the calling thread because new Handler() binds to it. A cached image
         * is delivered synchronously, a download is delivered later on the caller's thread, and
         * menus without an image get null immediately.
         */
        public void getImageAsync(final Context context, final GetImageCallback callback)
        {
            if (isShowImage())
            {
                final Handler handler = new Handler();

                Bitmap image = ImageCacheUtil.loadCachedImage(context, this.image);
                if (image != null)
                {
                    callback.onGetImage(image);
                }
                else
                {
                    Thread thread = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Menu.this.image is needed because the local variable image hides the
                            // field.
                            final Bitmap image = ImageCacheUtil.downloadImage(context, imageUrl, Menu.this.image);
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    callback.onGetImage(image);
                                }
                            });
                        }
                    });

                    thread.start();
                }
            }
            else
            {
                callback.onGetImage(null);
            }
        }

        /**
         * True only when both the cache key and the download URL are non-empty.
         */
        public boolean isShowImage()
        {
            boolean ret=false;
            if (image != null && image.isEmpty() == false && imageUrl != null && imageUrl.isEmpty() == false) {
                ret=true;
            }
            return ret;
        }

        /**
         * Title, transitionPage and note are required and throw when missing. image and imageURL
         * come from optString, which gives "" when absent, and isShowImage treats "" as having no
         * image.
         */
        private Menu(JSONObject jsonObject) throws JSONException
        {
            title = jsonObject.getString("Title");
            transitionPage = jsonObject.getString("transitionPage");
            note = jsonObject.getString("note");
            image = jsonObject.optString("image");
            imageUrl = jsonObject.optString("imageURL");
            type=MenuType.find(transitionPage);
        }
    }

    public static class Category
    {
        public String title;
        public List<Menu> menus;

        public boolean isVisible()
        {
            // A null or empty title counts as not visible.
            return !(title == null || title.isEmpty());
        }

        /**
         * A single malformed menu makes this constructor throw, so the whole category is lost.
         */
        private Category(JSONObject jsonObject) throws JSONException
        {
            menus = new ArrayList<>();
            title = jsonObject.getString("Title");
            JSONArray jsonArray = jsonObject.getJSONArray("List");
            for (int i = 0; i < jsonArray.length(); ++i)
            {
                JSONObject v = jsonArray.getJSONObject(i);
                menus.add(new Menu(v));
            }
        }
    }

    /**
     * Returns the stored list itself, so changes made by callers affect this object.
     */
    public Collection<Category> getCategories()
    {
        return categories;
    }

    public static MenuList fromJson(JSONObject json)
    {
        if (json == null) return null;

        MenuList menu = new MenuList();
        List<Category> categories = new ArrayList<>();
        try
        {
            // A missing CategoryList key leaves the list empty; a bad entry stops the loop, and
            // categories parsed before it are kept.
            JSONArray categoryList = json.getJSONArray("CategoryList");
            for (int i = 0; i < categoryList.length(); ++i)
            {
                JSONObject v = categoryList.getJSONObject(i);
                categories.add(new Category(v));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        menu.categories = categories;
        return menu;
    }
}

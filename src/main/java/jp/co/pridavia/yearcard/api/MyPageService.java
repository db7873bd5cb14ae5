/*
 * Builds My Page URLs by filling the members URL format string with the order parameter's
 * mypageAspid and appending the page's id.
 */
package jp.co.pridavia.yearcard.api;

import android.content.Context;

import io.fogl.nenga.R;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;

public class MyPageService {
    public enum Type{
        Top(0, "マイページ"),
        OrderHistory(1, "注文履歴"),
        AddressBook(2, "宛名帳"),
        Contact(7, "お問合せ");

        int id;
        String title;

        Type(int i, String s){
            id = i;
            title = s;
        }

        public String getTitle() {
            return title;
        }
    }

    // aspid and init
    public static String getMyPageUrl(Context context, Type type) {
        String params = ParameterLoader.getOrderParam(context).mypageAspid;

        // The id comes from the enum, not its ordinal; for example, Contact appends "&init=7".
        String init = "&init=" + type.id;
        return context.getResources().getString(R.string.url_members_format, params).concat(init);
    }
}

/*
 * Holds error dialog texts in two groups, "edit" and "order", each mapping a key to a title and
 * message pair. It chooses one pair for a cart template. getMessageData looks up the template's
 * order info and the order parameters through ParameterLoader. It returns null when ordering is
 * stopped for that template type. Otherwise it picks "pause" for type 98, "default" for type 99 or
 * an unknown template, or the template type name when that name is a key in the group.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionErrorMessageList {
    public static final String JSON_FILE_NAME = "ActionErrorMessageList.json";

    //JSONキー
    private static final String KEY_EDIT = "edit";
    private static final String KEY_ORDER = "order";

    private static final String MESSAGE_KEY_DEFAULT = "default";
    private static final String MESSAGE_KEY_PAUSE = "pause";

    ///////////////////////////////////////////////////////////////////////////

    public static class MessageData {
        String message;
        String title;

        /**
         * getString throws JSONException when "title" or "message" is absent, so one incomplete
         * entry aborts the whole group.
         */
        MessageData(JSONObject jsonObject) throws JSONException {
            title = jsonObject.getString("title");
            message = jsonObject.getString("message");
        }

        /**
         * メッセージの取得
         *
         * @return String メッセージ
         */
        public String getMessage() {
            return message;
        }

        /**
         * タイトルの取得
         *
         * @return String タイトル
         */
        public String getTitle() {
            return title;
        }
    }

    /**
     * 編集・注文時のパターンタイプ
     */
    public enum Type {
        /** 編集時 */
        EDIT,

        /** 注文時 */
        ORDER
    }

    //編集時メッセージ
    private Map<String, MessageData> editMessageDataList = new HashMap<>();
    //注文時メッセージ
    private Map<String, MessageData> orderMessageDataList = new HashMap<>();

    /**
     * JSONオブジェクト -> MessageDataのMap へ変換
     *
     * @throws JSONException
     */
    private static Map<String, MessageData> createMessageData(JSONObject errorMessageTemplate) throws JSONException {
        Map<String, MessageData> messageDataList = new HashMap<>();

        // Every top-level key of the section is taken as a message key, and its value must be a
        // JSON object, or getJSONObject throws.
        Iterator<String> kv = errorMessageTemplate.keys();
        while (kv.hasNext()) {
            String key = kv.next();

            MessageData data = new MessageData(errorMessageTemplate.getJSONObject(key));
            messageDataList.put(key, data);
        }

        return messageDataList;
    }

    /**
     * JSON ->  ActionErrorMessageList へ変換
     */
    public static ActionErrorMessageList fromJson(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        //初期化
        ActionErrorMessageList bean = new ActionErrorMessageList();
        // A bean is returned even when parsing fails. If "edit" fails, both maps stay empty; if
        // only "order" fails, only the order map stays empty.
        try {
            //編集時メッセージ
            bean.editMessageDataList = createMessageData(obj.getJSONObject(KEY_EDIT));
            //注文時メッセージ
            bean.orderMessageDataList = createMessageData(obj.getJSONObject(KEY_ORDER));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return bean;
    }

    /**
     *
     * エラーテンプレートタイプの取得
     *
     * @param type Type
     * @return Map<String,MessageData> 編集・注文モードに対応したMessageData
     */
    private Map<String, MessageData> getMessageDataList(Type type) {
        // Any value other than EDIT, including null, selects the order messages.
        return type == Type.EDIT ? editMessageDataList : orderMessageDataList;
    }

    /**
     *
     * 状態に応じたエラーメッセージを取得する
     * 対応するものがなければDefault
     * (注文抑止時は取得不可)
     *
     * @param context コンテキスト
     * @param type 編集 or 注文
     * @param templatType カートのテンプレートタイプ
     * @return MessageData メッセージモジュール
     */
    public MessageData getMessageData(Context context, Type type, String templatType) {
        TemplateOrderList orderList = ParameterLoader.getTemplateOrderList(context);
        TemplateOrderList.OrderInfoItem orderInfoItem = orderList.getOrderInfoItemByTemplateNo(templatType);
        OrderParam param = ParameterLoader.getOrderParam(context);
        Map<String, MessageData> messageDataList = getMessageDataList(type);

        String key = MESSAGE_KEY_DEFAULT;

        // 見つからない場合はdefault表示。
        // それ以外は個別表示
        if (orderInfoItem != null) {
            //注文が停止されている場合
            if (param.orderEnable == 1 && param.orderEnableType.contains(orderInfoItem.templateType)) {
                return null;
            }

            switch (orderInfoItem.templateType) {
                case 98:
                    //一時停止の場合は、PAUSEタグ
                    key = MESSAGE_KEY_PAUSE;
                    break;
                case 99:
                    //デフォルト
                    break;
                // For example, templateTypeName "X" with no "X" key in the group keeps the key at
                // "default".
                default:
                    //辞書に見つかれば、その内容で。
                    if (messageDataList.containsKey(orderInfoItem.templateTypeName)) {
                        key = orderInfoItem.templateTypeName;
                    }
                    break;
            }
        }

        // This can still be null when the chosen group has no "default" entry, for instance when
        // parsing left the map empty.
        return messageDataList.get(key);
    }
}

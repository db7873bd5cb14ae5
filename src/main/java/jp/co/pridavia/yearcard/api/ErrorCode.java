package jp.co.pridavia.yearcard.api;

/**
 * code holds the number the server returns, so match responses against code, never ordinal().
 */
public enum ErrorCode {
    SUCCESS(0),// 正常に終了
    ILLEGAL_SESSION_ID(101),// 不正なセッションID
    ILLEGAL_SESSION_TIME(102),// セッション有効時間外
    PLURAL_ORDER_ACCESS(103),// 注文不可 複数注文の不正アクセス
    SERVICE_END(104),// 注文受付終了
    ILLEGAL_APP_ID(109),// サービス名不正
    NOT_FOUND_IMAGE(201),// サーバにイメージが存在しない
    ILLEGAL_IMAGE_TYPE(202), // 画像種別不正
    DESTROYED_IMAGE(203),// 破損画像
    ILLEGAL_ORDER_PARAMS(300), // 注文項目不正
    SYSTEM_ERR(901)// システムエラー
    ;

    public int code;

    ErrorCode(int i) {
        code = i;
    }
}

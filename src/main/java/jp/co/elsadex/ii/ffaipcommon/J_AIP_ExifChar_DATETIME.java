/*
 * Holds a date-time string, a validity flag and a flag telling whether a timestamp is used. All
 * three are set independently, and no setter looks at the other fields. Copies share the string,
 * which is immutable.
 */
package jp.co.elsadex.ii.ffaipcommon;

public class J_AIP_ExifChar_DATETIME {
    /**
     * 日時文字の最大バイト数
     */
    private static final int AIP_EXIF_MAX_DATETIME_LEN = 20;


    // public getter/setter
    /**
     * 有
     */
    private boolean m_isValid;

    /**
     * 値
     */
    private String m_value;

    /**
     * タイムスタンプ
     */
    private boolean m_useTimeStamp;

    public J_AIP_ExifChar_DATETIME() {
    }

    public boolean getIsValid() {
        return m_isValid;
    }

    public boolean getUseTimeStamp() {
        return m_useTimeStamp;
    }

    public String getValue() {
        return m_value;
    }


    public void setIsValid(boolean isValid) {
        m_isValid = isValid;
    }

    /**
     * Independent of m_isValid, so a value can be marked valid with either timestamp setting.
     */
    public void setUseTimeStamp(boolean useTimeStamp) {
        m_useTimeStamp = useTimeStamp;
    }

    /**
     * Null clears the value; any other string is stored as given.
     */
    public void setValue(String value) {
        if (value == null) {
            m_value = null;
            return;
        }

        value.length();
        m_value = value;
    }

    // コピーコンストラクタ
    public J_AIP_ExifChar_DATETIME(J_AIP_ExifChar_DATETIME org) {
        // Throws NullPointerException when org is null, unlike the J_AIP_ExifChar copy
        // constructor, which returns early instead.
        m_isValid = org.m_isValid;
        m_value = org.m_value;
        m_useTimeStamp = org.m_useTimeStamp;
    }

}

/*
 * Holds a sub-second string with a validity flag, accepting values of at most four characters.
 * setValue is the only place that limit is checked, and the copy constructor relies on it.
 */
package jp.co.elsadex.ii.ffaipcommon;

public class J_AIP_ExifChar_SUBSECTIME {
    /**
     * サブセク文字の最大バイト数
     */
    private static final int AIP_EXIF_MAX_SUBSECTIME_LEN = 4;

    /**
     * 有
     */
    private boolean m_isValid;

    /**
     * 値
     */
    private String m_value;

    public J_AIP_ExifChar_SUBSECTIME() {
    }

    public boolean getIsValid() {
        return m_isValid;
    }

    public String getValue() {
        return m_value;
    }


    public void setIsValid(boolean isValid) {
        m_isValid = isValid;
    }

    /**
     * A string longer than AIP_EXIF_MAX_SUBSECTIME_LEN is ignored without error, and the previous
     * value is kept. For example, "123" and "1234" are stored, but "12345" leaves m_value
     * unchanged. Null always clears it.
     */
    public void setValue(String value) {
        if (value == null) {
            m_value = null;
            return;
        }
        int len = value.length();
        if (len > AIP_EXIF_MAX_SUBSECTIME_LEN) {
            return;
        }
        m_value = value;
    }


    // コピーコンストラクタ
    public J_AIP_ExifChar_SUBSECTIME(J_AIP_ExifChar_SUBSECTIME org) {
        // Copies the value without checking it again, because org's value came through the same
        // length-checked setter or is null.
        m_isValid = org.m_isValid;
        m_value = org.m_value;
    }

}

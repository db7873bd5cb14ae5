/*
 * Holds a string value and a flag marking it valid, each set through its own setter and read back
 * through a getter. Strings are kept by reference, which needs no copying because Java strings are
 * immutable.
 */
package jp.co.elsadex.ii.ffaipcommon;

public class J_AIP_ExifChar {
    /**
     * ASCIIコードの最大バイト数
     */
    private static final int AIP_EXIF_MAX_ASCII_LEN = 256;


    /**
     * 有
     */
    private boolean m_isValid;

    /**
     * 値
     */
    private String m_value;

    public J_AIP_ExifChar() {
    }

    public boolean getIsValid() {
        return m_isValid;
    }

    public String getValue() {
        return m_value;
    }


    /**
     * Sets the validity flag; this class has no method named setIsValid.
     */
    public void setIdValid(boolean isValid) {
        m_isValid = isValid;
    }

    public void setValue(String value) {
        if (value == null) {
            m_value = null;
            return;
        }
        value.length();
        m_value = value;
    }

    // コピーコンストラクタ
    public J_AIP_ExifChar(J_AIP_ExifChar org) {
        // A null source does not throw and leaves the defaults, m_isValid false and m_value null.
        if (org == null) {
            return;
        }
        m_isValid = org.m_isValid;
        m_value = org.m_value;
    }

}

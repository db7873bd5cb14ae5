/*
 * Holds a single int value with a validity flag. The value lives in a signed Java int field and is
 * returned exactly as stored.
 */
package jp.co.elsadex.ii.ffaipcommon;

public class J_AIP_ExifUnsignedInt {

    // getter/setter
    /**
     * 有
     */
    private boolean m_isValid;

    /**
     * 値
     */
    private int m_value;

    public J_AIP_ExifUnsignedInt() {
    }

    public boolean getIsValid() {
        return m_isValid;
    }

    public int getValue() {
        return m_value;
    }

    public void setIsValid(boolean isValid) {
        m_isValid = isValid;
    }

    public void setValue(int value) {
        m_value = value;
    }

    // コピーコンストラクタ
    public J_AIP_ExifUnsignedInt(J_AIP_ExifUnsignedInt org) {
        // A null source does not throw and leaves the defaults, m_isValid false and m_value 0.
        if (org == null) {
            return;
        }
        m_isValid = org.m_isValid;
        m_value = org.m_value;
    }

}

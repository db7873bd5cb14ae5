/*
 * Holds raw bytes, a stored size and a validity flag, starting from a zero-filled 256-byte buffer.
 * The size is set on its own and is not derived from the array, so readers use getSize to know how
 * many bytes matter. getValue hands out a copy, and the copy constructor clones the array.
 */
package jp.co.elsadex.ii.ffaipcommon;

public class J_AIP_ExifUnsignedChar {

    /**
     * 最大バイト数
     */
    private static final int AIP_EXIF_MAX_BYTE_LEN = 256;

    /**
     * 有
     */
    private boolean m_isValid;

    /**
     * 値
     */
    private byte[] m_value = new byte[AIP_EXIF_MAX_BYTE_LEN];

    /**
     * 値のサイズ
     */
    private int m_size;

    public J_AIP_ExifUnsignedChar() {
    }

    public boolean getIsValid() {
        return m_isValid;
    }

    public int getSize() {
        return m_size;
    }

    public byte[] getValue() {
        // Returns a copy of the whole current array, which is 256 bytes long until setValue
        // replaces it.
        byte[] res = new byte[m_value.length];
        for (int i = 0; i < m_value.length; i++) {
            res[i] = m_value[i];
        }
        return res;
    }


    public void setIsValid(boolean isValid) {
        m_isValid = isValid;
    }

    public void setSize(int size) {
        m_size = size;
    }

    public void setValue(byte[] value) {
        // An input longer than 256 bytes throws ArrayIndexOutOfBoundsException partway through
        // this loop.
        for(int i = 0 ; i < value.length ; i++) {
            m_value[i] = value[i];
        }
        m_value = value;
    }



    // コピーコンストラクタ
    public J_AIP_ExifUnsignedChar(J_AIP_ExifUnsignedChar org) {
        m_isValid = org.m_isValid;
        m_size = org.m_size;
        // clone gives the copy its own array, so later changes to org's bytes do not reach it.
        m_value = org.m_value.clone();
    }
}

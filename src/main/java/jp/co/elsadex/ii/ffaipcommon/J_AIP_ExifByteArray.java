/*
 * Holds a byte array, a size and a validity flag. The accessors copy arrays element by element on
 * the way in and out, so the caller and the object do not share storage through them. The size is
 * stored on its own and is not tied to the array's length.
 */
package jp.co.elsadex.ii.ffaipcommon;

public class J_AIP_ExifByteArray {

    private boolean m_isValid;
    private int  m_size;
    private byte[] m_byteArray;

    public J_AIP_ExifByteArray() {
    }

    /**
     * Returns a fresh copy of the stored array; throws NullPointerException if setByteArray has
     * not been called yet.
     */
    public byte[] getByteArray() {
        byte[] result = new byte[m_byteArray.length];
        for (int i = 0; i < m_byteArray.length; i++) {
            result[i] = m_byteArray[i];
        }
        return result;
    }

    public boolean getIsValid() {
        return m_isValid;
    }

    public int getSize() {
        return m_size;
    }

    public void setByteArray(byte[] datas) {
        m_byteArray = new byte[datas.length];
        for (int i = 0; i < datas.length; i++) {
            m_byteArray[i] = datas[i];
        }
    }

    public void setIsValid(boolean isValid) {
        m_isValid = isValid;
    }

    public void setSize(int size) {
        m_size = size;
    }

    // コピーコンストラクタ
    public J_AIP_ExifByteArray(J_AIP_ExifByteArray org) {
        m_isValid = org.m_isValid;
        m_size = org.m_size;
        // Unlike setByteArray, this assigns the reference, so the copy and org share one array
        // object.
        m_byteArray = org.m_byteArray;
    }

}

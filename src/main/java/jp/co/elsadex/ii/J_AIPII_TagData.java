/*
 * Holds tag bytes plus a separately set size that nothing here ties to the buffer length; the
 * array is copied on both set and get, so outside edits never reach the stored bytes.
 */
package jp.co.elsadex.ii;

import java.util.Arrays;

public class J_AIPII_TagData {
	private byte[] m_tagDataBuf;
	private int m_tagDataSize;

	public byte[] getTagDataBuf() {
		if (m_tagDataBuf == null) return null;
		byte[] buf = new byte[m_tagDataBuf.length];
		for (int i = 0; i < m_tagDataBuf.length; i++) {
			buf[i] = m_tagDataBuf[i];
		}
		return buf;
	}
	
	public int getTagDataSize() {
		return m_tagDataSize;
	}
	
	public void setTagDataBuf(byte[] tagDataBuf) {
		if (tagDataBuf == null) {
			m_tagDataBuf = null;
		} else {
			m_tagDataBuf = Arrays.copyOf(tagDataBuf, tagDataBuf.length);
		}
	}
	
	public void setTagDataSize(int tagDataSize) {
		m_tagDataSize = tagDataSize;
	}
}

/*
 * Holds a hypertone mode together with highlight and shadow key values as plain ints, each
 * starting at 0 and stored with no checks.
 */
package jp.co.elsadex.ii;

public class J_AIPII_Hypertone {
	private int m_highlightKey;
	private int m_mode;
	private int m_shadowKey;

	public int getHighlightKey() {
		return m_highlightKey;
	}
	public int getMode() {
		return m_mode;
	}
	public int getShadowKey() {
		return m_shadowKey;
	}
	public void setHighlightKey(int highlightKey) {
		m_highlightKey = highlightKey;
	}
	public void setMode(int mode) {
		m_mode = mode;
	}
	public void setShadowKey(int shadowKey) {
		m_shadowKey = shadowKey;
	}
}

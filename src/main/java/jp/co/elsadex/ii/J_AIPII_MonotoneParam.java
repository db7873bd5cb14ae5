/*
 * Pairs a monotone level with a CMY key holding the monotone balance. getMonotoneBalance() returns
 * the live key, and both the three-value setter and the indexed getter act on that same key.
 */
package jp.co.elsadex.ii;

public class J_AIPII_MonotoneParam {
	private J_AIPII_CmyKey m_monotoneBalance = new J_AIPII_CmyKey();
	private int m_monotoneLevel;

	public J_AIPII_CmyKey getMonotoneBalance() {
		return m_monotoneBalance;
	}

	public int getMonotoneLevel() {
		return m_monotoneLevel;
	}

	public void setMonotoneBalance(int c, int m, int y) {
		m_monotoneBalance.setCmy(c, m, y);
	}

	public void setMonotoneLevel(int monotoneLevel) {
		m_monotoneLevel = monotoneLevel;
	}

	public int getMonotoneBalance(int index) {
		return m_monotoneBalance.getCmy(index);
	}
}

package jp.co.elsadex.ii;

/**
 * CMYキーパラメータクラス
 * One C, M, Y triple. getCmy takes DataDefine.CMY_C / CMY_M / CMY_Y; any other index reads 0.
 */
public class J_AIPII_CmyKey
{
	private int m_c;
	private int m_m;
	private int m_y;

	/* Get */
	public int getCmy(int idx) {
		switch (idx) {
		case DataDefine.CMY_C: return m_c;
		case DataDefine.CMY_M: return m_m;
		case DataDefine.CMY_Y: return m_y;
		}
		return 0;
	}

	/* Set */
	public void setCmy(int c, int m, int y) { m_c = c; m_m = m; m_y = y; }
}

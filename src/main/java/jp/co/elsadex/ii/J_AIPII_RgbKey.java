package jp.co.elsadex.ii;

/**
 * RGBキーパラメータクラス
 * One R, G, B triple. getRgb takes DataDefine.RGB_R / RGB_G / RGB_B; any other index reads 0.
 */
public class J_AIPII_RgbKey
{
	private int m_r;
	private int m_g;
	private int m_b;

	/* Get */
	public int getRgb(int idx) {
		switch (idx) {
		case DataDefine.RGB_R: return m_r;
		case DataDefine.RGB_G: return m_g;
		case DataDefine.RGB_B: return m_b;
		}
		return 0;
	}

	/* Set */
	public void setRgb(int r, int g, int b) { m_r = r; m_g = g; m_b = b; }
}

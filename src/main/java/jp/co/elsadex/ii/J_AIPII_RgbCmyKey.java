package jp.co.elsadex.ii;

/**
 * RGBキーパラメータ、CMYキーパラメータクラス
 * 
 */
public class J_AIPII_RgbCmyKey {

	/**
	 * Both key sets are created with the object and never reassigned, so getCMY and getRGB never
	 * return null.
	 */
	private J_AIPII_RgbKey m_rgb = new J_AIPII_RgbKey();
	private J_AIPII_CmyKey m_cmy = new J_AIPII_CmyKey();

	/**
	 * CMYキーパラメータの取得
	 * @return CMYキーパラメータ
	 */
	public J_AIPII_CmyKey getCMY() {
		return m_cmy;
	}
	
	/**
	 * CMYキーパラメータ取得
	 * @param index 取得する色パラメータのIndex
	 * @return CMYキーパラメータ
	 */
	public int getCmyKey(int index) {
		// Index handling and any range check belong to J_AIPII_CmyKey; this method only forwards.
		return m_cmy.getCmy(index);
	}

	/**
	 * RGBキーパラメータの取得
	 * @return RGBキーパラメータ
	 */
	public J_AIPII_RgbKey getRGB() {
		return m_rgb;
	}

	/**
	 * RGBキーパラメータ取得
	 * @param index 取得する色パラメータのIndex
	 * @return RGBキーパラメータ
	 */
	public int getRgbKey(int index) {
		return m_rgb.getRgb(index);
	}

	/**
	 * CMYキーパラメータの設定
	 * @param index セットする色パラメータのIndex
	 * @param downKey ダウンキーの値
	 * @param upKey アップキーの値
	 */
	public void setCmyKey(int index, int downKey, int upKey) {
		m_cmy.setCmy(index, downKey, upKey);
	}

	/**
	 * RGBキーパラメータの設定
	 * @param index セットする色パラメータのIndex
	 * @param downKey ダウンキーの値
	 * @param upKey アップキーの値
	 */
	public void setRgbKey(int index, int downKey, int upKey) {
		m_rgb.setRgb(index, downKey, upKey);
	}

}

package jp.co.elsadex.ii;

/**
 * 肌色パラメータクラス
 * 
 */
public class J_AIPII_SkinColor {

	/**
	 * All four fields start at 0 until set. Each setter stores its value as given, with no
	 * clamping or range check.
	 */
	private int m_tone;
	private int m_saturation;
	private int m_hue;
	private int m_lightness;

	/**
	 * HUEの取得
	 * @return HUE
	 */
	public int getHue() {
		return m_hue;
	}
	/**
	 * 明度(LIGHTNESS)の取得
	 * @return 明度(LIGHTNESS)
	 */
	public int getLightness() {
		return m_lightness;
	}
	/**
	 * 彩度(SATURATION)の取得
	 * @return 彩度(SATURATION)
	 */
	public int getSaturation() {
		return m_saturation;
	}
	/**
	 * 階調(TONE)の取得
	 * @return 階調(TONE)
	 */
	public int getTone() {
		return m_tone;
	}
	/**
	 * HUEの設定
	 * @param hue セットするHUE
	 */
	public void setHue(int hue) {
		m_hue = hue;
	}
	/**
	 * 明度(LIGHTNESS)の設定
	 * @param lightness セットする明度(LIGHTNESS)
	 */
	public void setLightness(int lightness) {
		m_lightness = lightness;
	}
	/**
	 * 彩度(SATURATION)の設定
	 * @param saturation セットする彩度(SATURATION)
	 */
	public void setSaturation(int saturation) {
		m_saturation = saturation;
	}
	/**
	 * 階調(TONE)の設定
	 * @param tone セットする階調(TONE)
	 */
	public void setTone(int tone) {
		m_tone = tone;
	}
}

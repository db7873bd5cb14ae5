/*
 * Groups three RGB/CMY keys for hue, saturation and brightness, each created in the constructor.
 * Getters return the live keys, and setters install the given key with no copy or null check, so a
 * caller and this object share it afterwards.
 */
package jp.co.elsadex.ii;

public class J_AIPII_RgbCmy {
	private J_AIPII_RgbCmyKey m_brightness;

	private J_AIPII_RgbCmyKey m_hue;
	private J_AIPII_RgbCmyKey m_saturation;

	public J_AIPII_RgbCmy() {
		m_hue = new J_AIPII_RgbCmyKey();
		m_saturation = new J_AIPII_RgbCmyKey();
		m_brightness = new J_AIPII_RgbCmyKey();
	}

	public J_AIPII_RgbCmyKey getBrightness() {
		return m_brightness;
	}

	public J_AIPII_RgbCmyKey getHue() {
		return m_hue;
	}

	public J_AIPII_RgbCmyKey getSaturation() {
		return m_saturation;
	}

	public void setBrightness(J_AIPII_RgbCmyKey brightness) {
		m_brightness = brightness;
	}
	public void setHue(J_AIPII_RgbCmyKey hue) {
		m_hue = hue;
	}

	public void setSaturation(J_AIPII_RgbCmyKey saturation) {
		m_saturation = saturation;
	}

}

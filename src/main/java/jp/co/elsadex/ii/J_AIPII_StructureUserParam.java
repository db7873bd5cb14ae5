/*
 * Holds structure-related image corrections as plain fields: beautiful skin, noise reduction,
 * sharpness and soft focus each have an on/off flag with a separate integer power, texture enhance
 * has two integers, and there is a magnification factor. Every accessor reads or writes its field
 * directly with no range checks, so unset values stay at the Java defaults of false, 0 and 0.0.
 */
package jp.co.elsadex.ii;

public class J_AIPII_StructureUserParam {
	
	private boolean m_beautifulSkin;
	private int m_beautifulSkinPower;
	/**
	 * The only double here, so fractional factors are kept as given.
	 */
	private double m_magnify;
	private boolean m_noiseReduction;
	private int m_noiseReductionPower;
	private boolean m_sharpness;
	private int m_sharpnessPower;
	private boolean m_softFocus;
	private int m_softFocusPower;
	/**
	 * Unlike the other effects, the texture enhance switch is an int rather than a boolean, so
	 * this class puts no limit on its values.
	 */
	private int m_textureEnhance;
	private int m_textureEnhancePower;
	
	public boolean getBeautifulSkin() {
		return m_beautifulSkin;
	}
	public int getBeautifulSkinPower() {
		return m_beautifulSkinPower;
	}
	public double getMagnify() {
		return m_magnify;
	}
	/**
	 * Reads the flag written by setNoiseReduction; callers must use this method name exactly as it
	 * stands.
	 */
	public boolean getNnoiseReduction() {
		return m_noiseReduction;
	}
	public int getNoiseReductionPower() {
		return m_noiseReductionPower;
	}
	public boolean getSharpness() {
		return m_sharpness;
	}
	public int getSharpnessPower() {
		return m_sharpnessPower;
	}
	public boolean getSoftFocus() {
		return m_softFocus;
	}
	public int getSoftFocusPower() {
		return m_softFocusPower;
	}
	public int getTextureEnhance() {
		return m_textureEnhance;
	}
	public int getTextureEnhancePower() {
		return m_textureEnhancePower;
	}
	public void setBeautifulSkin(boolean beautifulSkin) {
		m_beautifulSkin = beautifulSkin;
	}
	public void setBeautifulSkinPower(int beautifulSkinPower) {
		m_beautifulSkinPower = beautifulSkinPower;
	}
	public void setMagnify(double magnify) {
		m_magnify = magnify;
	}
	public void setNoiseReduction(boolean noiseReduction) {
		m_noiseReduction = noiseReduction;
	}
	public void setNoiseReductionPower(int noiseReductionPower) {
		m_noiseReductionPower = noiseReductionPower;
	}
	public void setSharpness(boolean sharpness) {
		m_sharpness = sharpness;
	}
	public void setSharpnessPower(int sharpnessPower) {
		m_sharpnessPower = sharpnessPower;
	}
	public void setSoftFocus(boolean softFocus) {
		m_softFocus = softFocus;
	}
	public void setSoftFocusPower(int softFocusPower) {
		m_softFocusPower = softFocusPower;
	}
	public void setTextureEnhance(int textureEnhance) {
		m_textureEnhance = textureEnhance;
	}
	public void setTextureEnhancePower(int textureEnhancePower) {
		m_textureEnhancePower = textureEnhancePower;
	}
}

/*
 * Holds preference image settings: top-level chroma and scene curve values, a color correction
 * flag, and nested color table, monotone, RGB/CMY and skin color objects. The underscore-named
 * methods reach into whichever nested object is installed when they are called. Object getters
 * return the live objects rather than copies, and object setters install the caller's object as
 * given, so later changes made on either side are seen by both.
 */
package jp.co.elsadex.ii;

public class J_AIPII_PreferenceUserParam {
	private int m_chroma;
	private boolean m_colorCorrection;
	private J_AIPII_ColorTable m_colorTable = new J_AIPII_ColorTable();
	private J_AIPII_MonotoneParam m_monotone = new J_AIPII_MonotoneParam();
	/**
	 * Reached only through getRgbcmy; it has no flattened accessors here and no setter replaces
	 * it.
	 */
	private J_AIPII_RgbCmy m_rgbcmy = new J_AIPII_RgbCmy();
	private int m_sceneCurve;
	private J_AIPII_SkinColor m_skinColor = new J_AIPII_SkinColor();

	public int getChroma() {
		return m_chroma;
	}

	public boolean getColorCorrection() {
		return m_colorCorrection;
	}

	public J_AIPII_ColorTable getColorTable() {
		return m_colorTable;
	}

	/**
	 * The index passes unchanged to getCmy on the highlight balance key; no flattened getter
	 * exists for the color table chroma, mode or white-keep values, so those are read through
	 * getColorTable().
	 */
	public int getColorTable_HighlightBalance(int index) {
		return m_colorTable.getHighlightBalance().getCmy(index);
	}

	public int getColorTable_HighlightGamma() {
		return m_colorTable.getHighlightGamma();
	}

	public int getColorTable_MiddleBalance(int index) {
		return m_colorTable.getMiddleBalance().getCmy(index);
	}

	public int getColorTable_MiddleGamma() {
		return m_colorTable.getMiddleGamma();
	}

	public int getColorTable_ShadowBalance(int index) {
		return m_colorTable.getShadowBalance().getCmy(index);
	}

	public int getColorTable_ShadowGamma() {
		return m_colorTable.getShadowGamma();
	}

	public J_AIPII_MonotoneParam getMonotone() {
		return m_monotone;
	}

	public int getMonotone_monotoneBalance(int index) {
		return m_monotone.getMonotoneBalance(index);
	}

	public int getMonotone_monotoneLevel() {
		return m_monotone.getMonotoneLevel();
	}

	public J_AIPII_RgbCmy getRgbcmy() {
		return m_rgbcmy;
	}

	public int getSceneCurve() {
		return m_sceneCurve;
	}

	public J_AIPII_SkinColor getSkinColor() {
		return m_skinColor;
	}

	public int getSkinColor_Hue() {
		return m_skinColor.getHue();
	}

	public int getSkinColor_Lightness() {
		return m_skinColor.getLightness();
	}
	public int getSkinColor_Saturation() {
		return m_skinColor.getSaturation();
	}

	public int getSkinColor_Tone() {
		return m_skinColor.getTone();
	}

	/**
	 * The top-level chroma, kept apart from the color table chroma written by
	 * setColorTable_Chroma.
	 */
	public void setChroma(int chroma) {
		m_chroma = chroma;
	}

	public void setColorCorrection(boolean colorCorrection) {
		m_colorCorrection = colorCorrection;
	}

	/**
	 * The given object is used directly, so the ColorTable_ setters then write into the caller's
	 * object; passing null makes every ColorTable_ method throw NullPointerException.
	 */
	public void setColorTable(J_AIPII_ColorTable colorTable) {
		m_colorTable = colorTable;
	}

	public void setColorTable_Chroma(int chroma) {
		m_colorTable.setChroma(chroma);
	}

	/**
	 * Fetches the highlight balance key at call time, so it writes into whichever table
	 * setColorTable last installed.
	 */
	public void setColorTable_HighlightBalance(int r, int g, int b) {
		m_colorTable.getHighlightBalance().setCmy(r, g, b);
	}
	public void setColorTable_HighlightGamma(int gamma) {
		m_colorTable.setHighlightGamma(gamma);
	}
	public void setColorTable_MiddleBalance(int r, int g, int b) {
		m_colorTable.getMiddleBalance().setCmy(r, g, b);
	}
	public void setColorTable_MiddleGamma(int gamma) {
		m_colorTable.setMiddleGamma(gamma);
	}
	public void setColorTable_Mode(int mode) {
		m_colorTable.setMode(mode);
	}
	public void setColorTable_ShadowBalance(int r, int g, int b) {
		m_colorTable.getShadowBalance().setCmy(r, g, b);
	}

	public void setColorTable_ShadowGamma(int gamma) {
		m_colorTable.setShadowGamma(gamma);
	}

	public void setColorTable_WhiteKeep(boolean whiteKeep) {
		m_colorTable.setWhiteKeep(whiteKeep);
	}

	/**
	 * As with setColorTable, the given object is used directly, and null makes the Monotone_
	 * methods throw.
	 */
	public void setMonotone(J_AIPII_MonotoneParam monotone) {
		m_monotone = monotone;
	}

	public void setMonotone_monotoneBalance(int r, int g, int b) {
		m_monotone.setMonotoneBalance(r, g, b);
	}

	public void setMonotone_monotoneLevel(int monotoneLevel) {
		m_monotone.setMonotoneLevel(monotoneLevel);
	}

	public void setSceneCurve(int sceneCurve) {
		m_sceneCurve = sceneCurve;
	}

	/**
	 * Installs the caller's skin color object directly; the SkinColor_ methods act on it from then
	 * on.
	 */
	public void setSkinColor(J_AIPII_SkinColor skinColor) {
		m_skinColor = skinColor;
	}

	public void setSkinColor_Hue(int hue) {
		m_skinColor.setHue(hue);
	}

	public void setSkinColor_Lightness(int lightness) {
		m_skinColor.setLightness(lightness);
	}

	public void setSkinColor_Saturation(int saturation) {
		m_skinColor.setSaturation(saturation);
	}

	public void setSkinColor_Tone(int tone) {
		m_skinColor.setTone(tone);
	}

}

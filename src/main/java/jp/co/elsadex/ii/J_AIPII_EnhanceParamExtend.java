/*
 * Gathers setup, preference and structure enhancement settings behind one flat set of getters and
 * setters, alongside an auto red-eye flag and an output type. Each setter forwards its value to
 * one of three privately held parameter objects, and each getter reads it back, often by walking a
 * chain such as preference object, then color table, then highlight balance key. The three objects
 * are created with the instance, and no method here returns them, so within this class their state
 * changes only through these methods. No call order is required; a value never set reads back as
 * whatever its sub-object started with.
 */
package jp.co.elsadex.ii;

public class J_AIPII_EnhanceParamExtend {
	/**
	 * Created with the instance and never reassigned or returned by this class, so every Setup
	 * accessor works on this one object and cannot meet a null here.
	 */
	private J_AIPII_SetupUserParam m_setupUserParam = new J_AIPII_SetupUserParam();
	/**
	 * Never reassigned here, and this class never calls setColorTable, setMonotone or setSkinColor
	 * on it, so the chained getters below keep reaching the color table, monotone and skin color
	 * objects it built for itself.
	 */
	private J_AIPII_PreferenceUserParam m_preferenceUserParam = new J_AIPII_PreferenceUserParam();
	/**
	 * Also private for the life of the instance; it receives the skin, magnify, noise, sharpness,
	 * soft focus and texture values, and no other path reaches it.
	 */
	private J_AIPII_StructureUserParam m_structureUserParam = new J_AIPII_StructureUserParam();

	/**
	 * Kept directly on this class rather than in a sub-object; false until setAutoRedEye is
	 * called.
	 */
	private boolean m_autoRedEye;
	/**
	 * Also kept directly; 0 until setOutputType is called, and any int is stored unchecked.
	 */
	private int m_outputType;

	public boolean getAutoRedEye() {
		return this.m_autoRedEye;
	}
	public int getOutputType() {
		return this.m_outputType;
	}
	public boolean getPreferenceUserParam_ColorCorrection() {
		return m_preferenceUserParam.getColorCorrection();
	}
	public int getPreferenceUserParam_ColorTable_Chroma() {
		return m_preferenceUserParam.getColorTable().getChroma();
	}
	/**
	 * The index passes unchanged to getCmy on the color table's highlight balance key, so its
	 * valid range is whatever getCmy accepts; the Middle and Shadow balance getters take the same
	 * route.
	 */
	public int getPreferenceUserParam_ColorTable_HighlightBalance(int index) {
		return m_preferenceUserParam.getColorTable().getHighlightBalance().getCmy(index);
	}
	public int getPreferenceUserParam_ColorTable_HighlightGamma() {
		return m_preferenceUserParam.getColorTable().getHighlightGamma();
	}
	public int getPreferenceUserParam_ColorTable_MiddleBalance(int index) {
		return m_preferenceUserParam.getColorTable().getMiddleBalance().getCmy(index);
	}
	public int getPreferenceUserParam_ColorTable_MiddleGamma() {
		return m_preferenceUserParam.getColorTable().getMiddleGamma();
	}
	public int getPreferenceUserParam_ColorTable_Mode() {
		return m_preferenceUserParam.getColorTable().getMode();
	}
	public int getPreferenceUserParam_ColorTable_ShadowBalance(int index) {
		return m_preferenceUserParam.getColorTable().getShadowBalance().getCmy(index);
	}
	public int getPreferenceUserParam_ColorTable_ShadowGamma() {
		return m_preferenceUserParam.getColorTable().getShadowGamma();
	}
	public boolean getPreferenceUserParam_ColorTable_WhiteKeep() {
		return m_preferenceUserParam.getColorTable().getWhiteKeep();
	}
	/**
	 * Goes through the preference object's monotone parameter, which reads the indexed value from
	 * its own CMY key.
	 */
	public int getPreferenceUserParam_MonotoneBalance(int index) {
		return m_preferenceUserParam.getMonotone_monotoneBalance(index);
	}
	public int getPreferenceUserParam_MonotoneLevel() {
		return m_preferenceUserParam.getMonotone_monotoneLevel();
	}
	public int getPreferenceUserParam_SceneCurve() {
		return m_preferenceUserParam.getSceneCurve();
	}
	public int getPreferenceUserParam_SkinColor_Hue() {
		return m_preferenceUserParam.getSkinColor().getHue();
	}
	public int getPreferenceUserParam_SkinColor_Lightness() {
		return m_preferenceUserParam.getSkinColor().getLightness();
	}
	public int getPreferenceUserParam_SkinColor_Saturation() {
		return m_preferenceUserParam.getSkinColor().getSaturation();
	}
	public int getPreferenceUserParam_SkinColor_Tone() {
		return m_preferenceUserParam.getSkinColor().getTone();
	}
	/**
	 * Reads the preference object's top-level chroma, a separate value from the color table chroma
	 * returned by getPreferenceUserParam_ColorTable_Chroma; setPreferenceUserParam_Chroma is the
	 * setter that writes this one.
	 */
	public int getPreferenceUserParam_getChroma() {
		return m_preferenceUserParam.getChroma();
	}
	public int getSetupUserParam_AutoExposureLevel() {
		return m_setupUserParam.getAutoExposureLevel();
	}
	public int getSetupUserParam_AutoWhiteBalanceLevel() {
		return m_setupUserParam.getAutoWhiteBalanceLevel();
	}
	/**
	 * Reads through the object returned by getDcmy, with the index unchanged, while the matching
	 * setter calls setDcmy_Balance on the setup object with all three values at once.
	 */
	public int getSetupUserParam_Dcmy_Balance(int index) {
		return m_setupUserParam.getDcmy().getBalance(index);
	}
	public int getSetupUserParam_Dcmy_Cmy(int index) {
		return m_setupUserParam.getDcmy().getCmy(index);
	}
	public int getSetupUserParam_Dcmy_Density(int index) {
		return m_setupUserParam.getDcmy().getDensity(index);
	}
	public int getSetupUserParam_Gamma() {
		return m_setupUserParam.getGamma();
	}
	public int getSetupUserParam_Hypertone_HighlightKey() {
		return m_setupUserParam.getHypertone_HighlightKey();
	}
	public int getSetupUserParam_Hypertone_Mode() {
		return m_setupUserParam.getHypertone_Mode();
	}
	public int getSetupUserParam_Hypertone_ShadowKey() {
		return m_setupUserParam.getHypertone_ShadowKey();
	}
	/**
	 * Read from the setup object only; none of the getters here check this switch before returning
	 * the other setup values.
	 */
	public boolean getSetupUserParam_SetupSwitch() {
		return m_setupUserParam.getSetupSwitch();
	}

	public boolean getStructureUserParam_BeautifulSkin() {
		return m_structureUserParam.getBeautifulSkin();
	}
	public int getStructureUserParam_BeautifulSkinPower() {
		return m_structureUserParam.getBeautifulSkinPower();
	}
	/**
	 * The only double-valued setting; it passes through with no rounding or range check at this
	 * level.
	 */
	public double getStructureUserParam_Magnify() {
		return m_structureUserParam.getMagnify();
	}
	public boolean getStructureUserParam_NnoiseReduction() {
		return m_structureUserParam.getNnoiseReduction();
	}
	public int getStructureUserParam_NoiseReductionPower() {
		return m_structureUserParam.getNoiseReductionPower();
	}
	public boolean getStructureUserParam_Sharpness() {
		return m_structureUserParam.getSharpness();
	}
	public int getStructureUserParam_SharpnessPower() {
		return m_structureUserParam.getSharpnessPower();
	}
	public boolean getStructureUserParam_SoftFocus() {
		return m_structureUserParam.getSoftFocus();
	}
	public int getStructureUserParam_SoftFocusPower() {
		return m_structureUserParam.getSoftFocusPower();
	}
	/**
	 * Returns an int, unlike the boolean Sharpness and SoftFocus switches, so callers set and read
	 * it as a number rather than a flag.
	 */
	public int getStructureUserParam_TextureEnhance() {
		return m_structureUserParam.getTextureEnhance();
	}
	public int getStructureUserParam_TextureEnhancePower() {
		return m_structureUserParam.getTextureEnhancePower();
	}
	public void setAutoRedEye(boolean autoRedEye) {
		this.m_autoRedEye = autoRedEye;
	}
	public void setOutputType(int outputType) {
		this.m_outputType = outputType;
	}
	public void setPreferenceUserParam_Chroma(int chroma) {
		m_preferenceUserParam.setChroma(chroma);
	}
	public void setPreferenceUserParam_ColorCorrection(boolean colorCorrection) {
		m_preferenceUserParam.setColorCorrection(colorCorrection);
	}
	public void setPreferenceUserParam_ColorTable_Chroma(int chroma) {
		m_preferenceUserParam.setColorTable_Chroma(chroma);
	}
	/**
	 * All three values go in the given order to the highlight balance key in one call, so one
	 * channel cannot be changed alone here; read them back one at a time with the indexed getter.
	 */
	public void setPreferenceUserParam_ColorTable_HighlightBalance(int r, int g, int b) {
		m_preferenceUserParam.setColorTable_HighlightBalance(r, g, b);
	}
	public void setPreferenceUserParam_ColorTable_HighlightGamma(int gamma) {
		m_preferenceUserParam.setColorTable_HighlightGamma(gamma);
	}
	public void setPreferenceUserParam_ColorTable_MiddleBalance(int r, int g, int b) {
		m_preferenceUserParam.setColorTable_MiddleBalance(r, g, b);
	}
	public void setPreferenceUserParam_ColorTable_MiddleGamma(int gamma) {
		m_preferenceUserParam.setColorTable_MiddleGamma(gamma);
	}
	public void setPreferenceUserParam_ColorTable_Mode(int mode) {
		m_preferenceUserParam.setColorTable_Mode(mode);
	}
	public void setPreferenceUserParam_ColorTable_ShadowBalance(int r, int g, int b) {
		m_preferenceUserParam.setColorTable_ShadowBalance(r, g, b);
	}
	public void setPreferenceUserParam_ColorTable_ShadowGamma(int gamma) {
		m_preferenceUserParam.setColorTable_ShadowGamma(gamma);
	}
	public void setPreferenceUserParam_ColorTable_WhiteKeep(boolean whiteKeep) {
		m_preferenceUserParam.setColorTable_WhiteKeep(whiteKeep);
	}
	/**
	 * Forwarded to the monotone parameter, which stores the three values in its CMY key.
	 */
	public void setPreferenceUserParam_MonotoneBalance(int r, int g, int b) {
		m_preferenceUserParam.setMonotone_monotoneBalance(r, g, b);
	}
	public void setPreferenceUserParam_MonotoneLevel(int monotoneLevel) {
		m_preferenceUserParam.setMonotone_monotoneLevel(monotoneLevel);
	}
	public void setPreferenceUserParam_SceneCurve(int sceneCurve) {
		m_preferenceUserParam.setSceneCurve(sceneCurve);
	}
	public void setPreferenceUserParam_SkinColor_Hue(int hue) {
		m_preferenceUserParam.setSkinColor_Hue(hue);
	}
	public void setPreferenceUserParam_SkinColor_Lightness(int lightness) {
		m_preferenceUserParam.setSkinColor_Lightness(lightness);
	}
	public void setPreferenceUserParam_SkinColor_Saturation(int saturation) {
		m_preferenceUserParam.setSkinColor_Saturation(saturation);
	}
	public void setPreferenceUserParam_SkinColor_Tone(int tone) {
		m_preferenceUserParam.setSkinColor_Tone(tone);
	}
	public void setSetupUserParam_AutoExposureLevel(int autoExposureLevel) {
		m_setupUserParam.setAutoExposureLevel(autoExposureLevel);
	}
	public void setSetupUserParam_AutoWhiteBalanceLevel(int autoWhiteBalanceLevel) {
		m_setupUserParam.setAutoWhiteBalanceLevel(autoWhiteBalanceLevel);
	}
	/**
	 * Each of the three Dcmy setters replaces all three channel values together; to change one,
	 * read the other two with the indexed getters first and pass them back unchanged.
	 */
	public void setSetupUserParam_Dcmy_Balance(int c, int m, int y) {
		m_setupUserParam.setDcmy_Balance(c, m, y);
	}
	public void setSetupUserParam_Dcmy_Cmy(int c, int m, int y) {
		m_setupUserParam.setDcmy_Cmy(c, m, y);
	}
	public void setSetupUserParam_Dcmy_Density(int c, int m, int y) {
		m_setupUserParam.setDcmy_Density(c, m, y);
	}
	public void setSetupUserParam_Gamma(int gamma) {
		m_setupUserParam.setGamma(gamma);
	}
	/**
	 * Hypertone values go through flat setters on the setup object rather than through a hypertone
	 * object held by this class.
	 */
	public void setSetupUserParam_Hypertone_HighlightKey(int hypertone_HighlightKey) {
		m_setupUserParam.setHypertone_HighlightKey(hypertone_HighlightKey);
	}
	public void setSetupUserParam_Hypertone_Mode(int hypertone_Mode) {
		m_setupUserParam.setHypertone_Mode(hypertone_Mode);
	}
	public void setSetupUserParam_Hypertone_ShadowKey(int hypertone_ShadowKey) {
		m_setupUserParam.setHypertone_ShadowKey(hypertone_ShadowKey);
	}
	public void setSetupUserParam_SetupSwitch(boolean setupSwitch) {
		m_setupUserParam.setSetupSwitch(setupSwitch);
	}

	public void setStructureUserParam_BeautifulSkin(boolean beautifulSkin) {
		m_structureUserParam.setBeautifulSkin(beautifulSkin);
	}
	public void setStructureUserParam_BeautifulSkinPower(int beautifulSkinPower) {
		m_structureUserParam.setBeautifulSkinPower(beautifulSkinPower);
	}
	public void setStructureUserParam_Magnify(double magnify) {
		m_structureUserParam.setMagnify(magnify);
	}
	/**
	 * Writes through setNoiseReduction, while the matching getter reads through getNnoiseReduction
	 * on the same structure object.
	 */
	public void setStructureUserParam_NnoiseReduction(boolean noiseReduction) {
		m_structureUserParam.setNoiseReduction(noiseReduction);
	}
	public void setStructureUserParam_NoiseReductionPower(int noiseReductionPower) {
		m_structureUserParam.setNoiseReductionPower(noiseReductionPower);
	}
	public void setStructureUserParam_Sharpness(boolean sharpness) {
		m_structureUserParam.setSharpness(sharpness);
	}
	public void setStructureUserParam_SharpnessPower(int sharpnessPower) {
		m_structureUserParam.setSharpnessPower(sharpnessPower);
	}
	public void setStructureUserParam_SoftFocus(boolean softFocus) {
		m_structureUserParam.setSoftFocus(softFocus);
	}
	public void setStructureUserParam_SoftFocusPower(int softFocusPower) {
		m_structureUserParam.setSoftFocusPower(softFocusPower);
	}
	/**
	 * Any int is accepted; this class forwards every structure level and power without clamping or
	 * checking.
	 */
	public void setStructureUserParam_TextureEnhance(int textureEnhance) {
		m_structureUserParam.setTextureEnhance(textureEnhance);
	}
	public void setStructureUserParam_TextureEnhancePower(int textureEnhancePower) {
		m_structureUserParam.setTextureEnhancePower(textureEnhancePower);
	}
}

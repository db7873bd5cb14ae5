package jp.co.elsadex.ii;

public class J_AIPII_SetupUserParam {
	private int m_autoExposureLevel;
	private int m_autoWhiteBalanceLevel;
	/**
	 * Created up front so the delegating accessors work before any setDcmy call; passing null to
	 * setDcmy makes them throw NullPointerException.
	 */
	private J_AIPII_DcmyKey m_dcmy = new J_AIPII_DcmyKey();
	private int m_gamma;
	private J_AIPII_Hypertone m_hypertone = new J_AIPII_Hypertone();
	private boolean m_setupSwitch;
	
	public int getAutoExposureLevel() {
		return m_autoExposureLevel;
	}
	public int getAutoWhiteBalanceLevel() {
		return m_autoWhiteBalanceLevel;
	}
	public J_AIPII_DcmyKey getDcmy() {
		return m_dcmy;
	}
	public int getDcmy_Balance(int index) {
		return m_dcmy.getBalance(index);
	}
	public int getDcmy_Cmy(int index) {
		return m_dcmy.getCmy(index);
	}
	public int getDcmy_Density(int index) {
		return m_dcmy.getDensity(index);
	}
	public int getGamma() {
		return m_gamma;
	}
	public J_AIPII_Hypertone getHypertone() {
		return m_hypertone;
	}
	public int getHypertone_HighlightKey() {
		return m_hypertone.getHighlightKey();
	}
	public int getHypertone_Mode() {
		return m_hypertone.getMode();
	}
	public int getHypertone_ShadowKey() {
		return m_hypertone.getShadowKey();
	}
	public boolean getSetupSwitch() {
		return m_setupSwitch;
	}
	public void setAutoExposureLevel(int value) {
		m_autoExposureLevel = value;
	}
	public void setAutoWhiteBalanceLevel(int value) {
		m_autoWhiteBalanceLevel = value;
	}
	/**
	 * Stores the caller's object itself, not a copy, so edits made through either reference are
	 * shared.
	 */
	public void setDcmy(J_AIPII_DcmyKey dcmy) {
		m_dcmy = dcmy;
	}
	public void setDcmy_Balance(int index, int plus, int minus) {
		m_dcmy.setBalance(index, plus, minus);
	}
	public void setDcmy_Cmy(int index, int plus, int minus) {
		m_dcmy.setCmy(index, plus, minus);
	}
	public void setDcmy_Density(int index, int plus, int minus) {
		m_dcmy.setDensity(index, plus, minus);
	}
	public void setGamma(int value) {
		m_gamma = value;
	}
	/**
	 * Same sharing and null behaviour as setDcmy.
	 */
	public void setHypertone(J_AIPII_Hypertone hypertone) {
		m_hypertone = hypertone;
	}
	public void setHypertone_HighlightKey(int value) {
		m_hypertone.setHighlightKey(value);
	}
	public void setHypertone_Mode(int value) {
		m_hypertone.setMode(value);
	}
	public void setHypertone_ShadowKey(int value) {
		m_hypertone.setShadowKey(value);
	}
	public void setSetupSwitch(boolean setupSwitch) {
		m_setupSwitch = setupSwitch;
	}
}

/*
 * Groups one color table's mode, white-keep flag, gamma for each tone range, chroma, and CMY
 * balances for shadow, middle and highlight.
 */
package jp.co.elsadex.ii;

public class J_AIPII_ColorTable {
	private int m_mode;
	private boolean m_whiteKeep;
	private int m_shadowGamma;
	private int m_middleGamma;
	private int m_highlightGamma;
	private int m_chroma;

	/**
	 * Each balance starts as its own new object, so the getters return null only if null was
	 * passed to an object setter.
	 */
	private J_AIPII_CmyKey  m_shadowBalance = new J_AIPII_CmyKey();
	private J_AIPII_CmyKey  m_middleBalance = new J_AIPII_CmyKey();
	private J_AIPII_CmyKey  m_highlightBalance = new J_AIPII_CmyKey();

	/* Get / Set */
	public int getChroma() { return m_chroma; }
	public void setChroma( int val ) { m_chroma = val; }

	public J_AIPII_CmyKey  getHighlightBalance() { return m_highlightBalance; }
	/**
	 * This overload replaces the stored reference with the caller's object, so later changes to
	 * that object show here. The int overload on the next line instead writes into whichever
	 * object is stored now, and any earlier getter result sees that change too.
	 */
	public void setHhighlightBalance(J_AIPII_CmyKey val) { m_highlightBalance = val;	}
	public void setHhighlightBalance(int c,int m,int y){ m_highlightBalance.setCmy(c,m,y); }

	public int getHighlightGamma() { return m_highlightGamma; }
	public void setHighlightGamma( int val ) { m_highlightGamma = val; }

	public J_AIPII_CmyKey  getMiddleBalance() { return m_middleBalance; }
    public void setMiddleBalance(J_AIPII_CmyKey val) { m_middleBalance = val; }
    public void setMiddleBalance(int c,int m,int y){ m_middleBalance.setCmy(c,m,y); }

	public int getMiddleGamma() { return m_middleGamma; }
	public void setMiddleGamma( int val ) { m_middleGamma = val; }

	public int getMode() { return m_mode; }
	public void setMode( int val ) { m_mode = val; }

	public J_AIPII_CmyKey getShadowBalance() { return m_shadowBalance; }
	public void setShadowBalance(J_AIPII_CmyKey val) { m_shadowBalance = val; }
	public void setShadowBalance(int c,int m,int y){ m_shadowBalance.setCmy(c,m,y); }

	public int getShadowGamma() { return m_shadowGamma; }
    public void setShadowGamma( int val ) { m_shadowGamma = val; }

	public boolean getWhiteKeep() { return m_whiteKeep; }
    public void setWhiteKeep( boolean val ) { m_whiteKeep = val; }

	// The index is ignored; the whole shadow balance is returned.
	public J_AIPII_CmyKey getShadowBalance(int idx){ return m_shadowBalance; }
}

/*
 * Bundles three CMY keys for density shift, CMY tone and balance, each created at construction.
 * The int getters read one component through the key's getCmy(idx). The three-int setters write
 * into the current key in place, while the object setters swap the key itself.
 */
package jp.co.elsadex.ii;

public class J_AIPII_DcmyKey
{
	private J_AIPII_CmyKey  m_density = new J_AIPII_CmyKey();	// 濃度シフト
	private J_AIPII_CmyKey  m_cmy = new J_AIPII_CmyKey();	// CMYトーン補正
	private J_AIPII_CmyKey  m_balance = new J_AIPII_CmyKey(); // 色味

	/* Get */
	public J_AIPII_CmyKey getBalance() { return m_balance; }
	public J_AIPII_CmyKey getCmy() { return m_cmy; }
	public J_AIPII_CmyKey getDensity() { return m_density; }
	
	/* Set */
	public void setBalance( J_AIPII_CmyKey val ) { m_balance = val; }
	public void setCmy( J_AIPII_CmyKey val ) { m_cmy = val; }
	public void setDensity( J_AIPII_CmyKey val ) { m_density = val; }

	public int getBalance(int idx){ return m_balance.getCmy(idx); }
	public int getCmy(int idx){ return m_cmy.getCmy(idx); }
	public int getDensity(int idx){ return m_density.getCmy(idx); }

	public void setBalance(int c,int m,int y){m_balance.setCmy(c,m,y);}
	public void setCmy(int c,int m,int y){m_cmy.setCmy(c,m,y);}
	public void setDensity(int c,int m,int y){m_density.setCmy(c,m,y);}

}

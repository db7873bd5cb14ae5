/*
 * Carries the switches and strengths for one enhancement request: red-eye, skin, sharpness, auto
 * color, noise reduction, texture, output medium, monotone and CMY tone correction. Fields keep
 * the Java defaults (false or 0) until set, and no setter checks ranges. The Dcmy_ helpers reach
 * through m_dcmy to its balance, CMY and density keys, so they act on whatever DcmyKey is stored
 * when they are called.
 */
package jp.co.elsadex.ii;

public class J_AIPII_EnhanceParam {

	private boolean m_autoRedEye;                         // 赤目補正有効／無効             
	private boolean m_beautifulSkin;                      // 美肌補正有効／無効             
	private int m_beautifulSkinPower;                 // 美肌補正のかかり具合           
	private boolean m_sharpness;                          // シャープネス補正有効／無効     
	private int m_sharpnessPower;                     // シャープネスのかかり具合       
	private boolean m_autoColor;							  // 自動色味補正有効／無効	   	
	private boolean m_noiseReduction;                     // NR有効／無効                     	
	private int m_noiseReductionPower;                // NRのかかり具合                	
	/**
	 * Texture is an int, not a boolean like the other switches, so it can hold more than two
	 * states; it defaults to 0.
	 */
	private int m_textureEnhance;                     // テクスチャ補正有効／無効       
	private int m_textureEnhancePower;                // テクスチャ補正のかかり具合     
	/**
	 * Output type defaults to 0, which equals DataDefine.AIPII_OUTPUT_TYPE_MID and is not one of
	 * the media codes.
	 */
	private int m_outputType;                         // 出力メディア                   	
	/**
	 * Monotone level defaults to 0, which equals DataDefine.AIPII_MONOTONE_NONE.
	 */
	private int m_monotoneLevel;                      //  モノトーン指定                 
	/**
	 * Created here so that the Dcmy_ helpers work without a prior setDcmy call; passing null to
	 * setDcmy makes them throw NullPointerException.
	 */
	private J_AIPII_DcmyKey m_dcmy = new J_AIPII_DcmyKey();	// CMYトーン補正                 

	

	/* Set */
	public void setAutoRedEye( boolean val ) { m_autoRedEye = val; }                         // 赤目補正有効／無効             
	public void setBeautifulSkin( boolean val ) { m_beautifulSkin = val; }                      // 美肌補正有効／無効             
	public void setBeautifulSkinPower( int val ) { m_beautifulSkinPower = val; }                 // 美肌補正のかかり具合           
	public void setSharpness( boolean val ) { m_sharpness = val; }                          // シャープネス補正有効／無効     
	public void setSharpnessPower( int val ) { m_sharpnessPower = val; }                     // シャープネスのかかり具合       
	public void setAutoColor( boolean val ) { m_autoColor = val; }							  // 自動色味補正有効／無効	   	
	public void setNoiseReduction( boolean val ) { m_noiseReduction = val; }                     // NR有効／無効                     	
	public void setNoiseReductionPower( int val ) { m_noiseReductionPower = val; }                // NRのかかり具合                	
	public void setTextureEnhance( int val ) { m_textureEnhance = val; }                     // テクスチャ補正有効／無効       
	public void setTextureEnhancePower( int val ) { m_textureEnhancePower = val; }                // テクスチャ補正のかかり具合     
	public void setOutputType( int val ) { m_outputType = val; }                         // 出力メディア                   	
	public void setMonotoneLevel( int val ) { m_monotoneLevel = val; }                      //  モノトーン指定                 
	/**
	 * Stores the caller's object itself, so later edits to it show here, and the Dcmy_ helpers
	 * called after this write into it.
	 */
	public void setDcmy( J_AIPII_DcmyKey val ) { m_dcmy = val; }	// CMYトーン補正                 

	/**
	 * Each of these writes three values in place into the current m_dcmy. For example,
	 * setDcmy_Density(1, 2, 3) changes the density key that any earlier getDcmy() result also
	 * shares.
	 */
	public void setDcmy_Balance(int c,int m,int y){m_dcmy.setBalance(c,m,y);}
	public void setDcmy_Cmy(int c,int m,int y){m_dcmy.setCmy(c,m,y);}
	public void setDcmy_Density(int c,int m,int y){m_dcmy.setDensity(c,m,y);}

	public J_AIPII_DcmyKey getDcmy(){ return m_dcmy; }
	/* Get */
	public boolean getAutoRedEye() { return m_autoRedEye; }                         // 赤目補正有効／無効             
	public boolean getBeautifulSkin() { return m_beautifulSkin; }                      // 美肌補正有効／無効             
	public int getBeautifulSkinPower() { return m_beautifulSkinPower; }                 // 美肌補正のかかり具合           
	public boolean getSharpness() { return m_sharpness; }                          // シャープネス補正有効／無効     
	public int getSharpnessPower() { return m_sharpnessPower; }                     // シャープネスのかかり具合       
	public boolean getAutoColor() { return m_autoColor; }							  // 自動色味補正有効／無効	   	
	public boolean getNoiseReduction() { return m_noiseReduction; }                     // NR有効／無効
	public int getNoiseReductionPower() { return m_noiseReductionPower; }                // NRのかかり具合                	
	public int getTextureEnhance() { return m_textureEnhance; }                     // テクスチャ補正有効／無効       
	public int getTextureEnhancePower() { return m_textureEnhancePower; }                // テクスチャ補正のかかり具合     
	public int getOutputType() { return m_outputType; }                         // 出力メディア                   	
	public int getMonotoneLevel() { return m_monotoneLevel; }                      //  モノトーン指定                 

	/**
	 * Reads one component by index from the stored key; J_AIPII_CmyKey.getCmy decides which index
	 * maps to which channel.
	 */
	public int getDcmy_Balance(int idx)
	{
		return m_dcmy.getBalance(idx);
	}

	public int getDcmy_Cmy(int idx)
	{
		return m_dcmy.getCmy(idx);
	}

	public int getDcmy_Density(int idx)
	{
		return m_dcmy.getDensity(idx);
	}


}

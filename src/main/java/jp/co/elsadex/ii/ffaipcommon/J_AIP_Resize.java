package jp.co.elsadex.ii.ffaipcommon;

/** リサイズ情報 */
public class J_AIP_Resize 
{

	/**
	 * Values start at 0 and are stored unchecked. m_type is a bare int code, and nothing here
	 * validates it.
	 */
	private int m_width;   ///< リサイズ幅
	private int m_height;  ///< リサイズ高さ
	private int m_type;    ///< 表示画像種別
	
	/**
	 *    Get Height
	 *
	 *    @return Height 
	 */
	public int getHeight( 
			){
		return m_height;
	}
	
	/**
	 *    Get Type
	 *
	 *    @return Type 
	 */
	public int getType( 
			){
		return m_type;
	}
	
	/**
	 *    Get Width
	 *
	 *    @return Width 
	 */
	public int getWidth( 
			){
		return m_width;
	}
	
	/**
	 *    Set Height
	 *
	 *    @param[in] val Set value. 
	 */
	public void setHeight(
			int val
			){
		m_height = val;
	}
	
	/**
	 *    Set Type
	 *
	 *    @param[in] val Set value. 
	 */
	public void setType(
			int val
			){
		m_type = val;
	}
	
	/**
	 *    Set Width
	 *
	 *    @param[in] val Set value. 
	 */
	public void setWidth(
			int val
			){
		m_width = val;
	}
}

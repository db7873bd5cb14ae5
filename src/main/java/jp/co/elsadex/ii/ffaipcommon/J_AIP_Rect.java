package jp.co.elsadex.ii.ffaipcommon;

/** 画像領域情報 */
public class J_AIP_Rect {
  /**
   * There is no constructor or check. All four values start at 0, and any int is kept as given,
   * including a zero or negative width or height.
   */
  private int m_x;       ///< X位置
  private int m_y;       ///< Y位置
  private int m_width;   ///< 幅
  private int m_height;  ///< 高さ
	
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
   *    Get Width
   *
   *    @return Width 
   */
  public int getWidth( 
      ){
    return m_width;
  }
	
  /**
   *    Get X
   *
   *    @return X 
   */
  public int getX( 
      ){
    return m_x;
  }
	
  /**
   *    Get Y
   *
   *    @return Y 
   */
  public int getY( 
      ){
    return m_y;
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
   *    Set Width
   *
   *    @param[in] val Set value. 
   */
  public void setWidth(
      int val
      ){
    m_width = val;
  }
	
  /**
   *    Set X
   *
   *    @param[in] val Set value. 
   */
  public void setX(
      int val
      ){
    m_x = val;
  }
	
  /**
   *    Set Y
   *
   *    @param[in] val Set value. 
   */
  public void setY(
      int val
      ){
    m_y = val;
  }

}

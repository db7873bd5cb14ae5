package jp.co.elsadex.ii.ffaipcommon;

/** ファイル画像のパラメタ */
public class J_AIP_Image 
{

  /** @brief ファイル名 */
  private String m_file;
  /** @brief バッファ */
  private byte[] m_buf;
  /** @brief 画像の幅 */
  private int m_width;
  /** @brief 画像の高さ */
  private int m_height;
  /** @brief メモリ形式 */
  private int m_memFormat;

  /** @brief 画像タイプ */
  private int m_type;
  /** @brief ファイル形式 */
  private int m_fileFormat;
	
  /**
   *    Get Buf
   *
   *    @return Buf 
   */
  public byte[] getBuf( 
      ){
    // There is no constructor, so the buffer and file name start null and the int fields start at
    // 0. The stored array itself is returned, so writes through the result change this image's
    // buffer.
    return m_buf;
  }
	
  /**
   *    Get File
   *
   *    @return File 
   */
  public String getFile( 
      ){
    return m_file;
  }
	
  /**
   *    Get FileFormat
   *
   *    @return FileFormat 
   */
  public int getFileFormat( 
      ){
    return m_fileFormat;
  }
	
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
   *    Get MemFormat
   *
   *    @return MemFormat 
   */
  public int getMemFormat( 
      ){
    return m_memFormat;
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
   *    Set Buf
   *
   *    @param[in] val Set value. 
   */
  public void setBuf(
      byte[] val
      ){
    // Keeps the caller's array itself, null included, so later writes by the caller show up in
    // getBuf. Width, height and the format codes are likewise stored unchecked.
    m_buf = val;
  }
	
  /**
   *    Set File
   *
   *    @param[in] val Set value. 
   */
  public void setFile(
      String val
      ){
    m_file = val;
  }
	
  /**
   *    Set FileFormat
   *
   *    @param[in] val Set value. 
   */
  public void setFileFormat(
      int val
      ){
    m_fileFormat = val;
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
   *    Set MemFormat
   *
   *    @param[in] val Set value. 
   */
  public void setMemFormat(
      int val
      ){
    m_memFormat = val;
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

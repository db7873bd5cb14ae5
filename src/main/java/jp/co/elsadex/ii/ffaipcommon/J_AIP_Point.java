/*
 * Holds an integer X/Y position; the copy constructor duplicates another point's coordinates.
 */
package jp.co.elsadex.ii.ffaipcommon;

/** 座標情報 */
public class J_AIP_Point {
  private int m_x;       ///< X位置
  private int m_y;       ///< Y位置

  public J_AIP_Point(){
    m_x = 0;
    m_y = 0;
  }

  public J_AIP_Point(J_AIP_Point src){
    m_x = src.m_x;
    m_y = src.m_y;
  }
}

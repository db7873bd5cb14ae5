package jp.co.elsadex.ii;

/**
 * 文字情報クラス
 * 
 */
public class J_AIPII_Text {

	/**
	 * There is no default color: until setColor is called, the geColor* getters throw
	 * NullPointerException.
	 */
	private J_AIPII_Color m_color;
	private boolean m_bold;
	/**
	 * The font and text stay null until set.
	 */
	private String m_font;
	private boolean m_italic;
	private int m_size;
	private boolean m_smooth;
	private String m_text;
	/**
	 * The coordinates default to 0.
	 */
	private int m_x;
	private int m_y;

	/**
	 * 色の取得
	 * @return 色
	 */
	public J_AIPII_Color geColor() {
		return m_color;
	}

	/**
	 * α値の取得
	 * @return α値
	 */
	public int geColorA() {
		return m_color.getA();
	}

	/**
	 * 青成分の取得
	 * @return 青成分
	 */
	public int geColorB() {
		return m_color.getB();
	}

	/**
	 * 緑成分の取得
	 * @return 緑成分
	 */
	public int geColorG() {
		return m_color.getG();
	}
	
	/**
	 * 赤成分の取得
	 * @return 赤成分
	 */
	public int geColorR() {
		return m_color.getR();
	}

	/**
	 * 太字の取得
	 * @return on-太字
	 */
	public boolean getBold() {
		return m_bold;
	}

	/**
	 * フォントの取得
	 * @return フォント
	 */
	public String getFont() {
		return m_font;
	}

	/**
	 * イタリックの取得
	 * @return イタリック On/Off
	 */
	public boolean getItalic() {
		return m_italic;
	}

	/**
	 * 文字サイズの取得
	 * @return 文字サイズ
	 */
	public int getSize() {
		return m_size;
	}

	/**
	 * スムーズの取得
	 * @return スムーズ On/Off
	 */
	public boolean getSmooth() {
		return m_smooth;
	}

	/**
	 * 文字の取得
	 * @return 文字列
	 */
	public String getText() {
		return m_text;
	}

	/**
	 * X座標の取得
	 * @return X座標
	 */
	public int getX() {
		return m_x;
	}

	/**
	 * Y座標の取得
	 * @return Y座標
	 */
	public int getY() {
		return m_y;
	}

	/**
	 * 太字の設定
	 * @param bold on-太字
	 */
	public void setBold(boolean bold) {
		m_bold = bold;
	}

	/**
	 * 色の設定
	 * @param color 色情報
	 */
	public void setColor(J_AIPII_Color color) {
		m_color = color;
	}

	/**
	 * フォントの設定
	 * @param font フォント
	 */
	public void setFont(String font) {
		m_font = font;
	}

	/**
	 * イタリックの設定
	 * @param italic イタリック On/Off
	 */
	public void setItalic(boolean italic) {
		m_italic = italic;
	}

	/**
	 * スムーズの設定
	 * @param smooth スムーズ On/Off
	 */
	public void setMooth(boolean smooth) {
		m_smooth = smooth;
	}

	/**
	 * 文字サイズの設定
	 * @param size 文字サイズ
	 */
	public void setSize(int size) {
		m_size = size;
	}

	/**
	 * 文字列の設定
	 * @param text 文字列
	 */
	public void setText(String text) {
		m_text = text;
	}

	/**
	 * X座標の設定
	 * @param x X座標
	 */
	public void setX(int x) {
		m_x = x;
	}

	/**
	 * Y座標の設定
	 * @param y Y座標
	 */
	public void setY(int y) {
		m_y = y;
	}
}

package jp.co.elsadex.ii.ffaipcommon;

/**
 * 編集関連パラメータクラス
 * 
 */
public class J_AIP_EditParam {

	/**
	 * Resize and trim stay null until set, and rotation defaults to 0.
	 */
	private J_AIP_Resize m_resize;
	private int m_rotation;
	private J_AIP_Rect m_trim;
	
	/**
	 * リサイズの取得
	 * @return リサイズ情報
	 */
	public J_AIP_Resize getResize() {
		return m_resize;
	}

	/**
	 * 回転情報の取得
	 * @return 回転情報
	 */
	public int getRotation() {
		return m_rotation;
	}

	/**
	 * トリミング情報の取得
	 * @return トリミング情報
	 */
	public J_AIP_Rect getTrim() {
		return m_trim;
	}

	/**
	 * リサイズ情報の設定
	 * @param resize リサイズ情報
	 */
	public void setResize(J_AIP_Resize resize) {
		this.m_resize = resize;
	}

	/**
	 * 回転情報の設定
	 * @param rotation 回転情報
	 */
	public void setRotation(int rotation) {
		this.m_rotation = rotation;
	}

	/**
	 * トリミング情報の設定
	 * @param trim トリミング情報
	 */
	public void setTrim(J_AIP_Rect trim) {
		this.m_trim = trim;
	}

}

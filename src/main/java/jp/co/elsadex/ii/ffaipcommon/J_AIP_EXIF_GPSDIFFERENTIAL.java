/*
 * Enum for the EXIF GPS differential correction tag, with each constant carrying its integer code
 * 0, 1 or 2.
 */
package jp.co.elsadex.ii.ffaipcommon;

/**
 * EXIF GPS補正タグ設定値
 *
 */
public enum J_AIP_EXIF_GPSDIFFERENTIAL {
	
	/** 0 ディファレンシャル補正なし */
	AIP_GPSDifferential_WithoutDiffCorrection(0),
	/** 1 ディファレンシャル補正あり */
	AIP_GPSDifferential_DiffCorrection(1),
	/** 2 指定なし */
	AIP_GPSDifferential_Unspecified(2);
	
	/**
	 * Checks the three codes one by one; a code outside 0 to 2 yields null, so a caller that
	 * switches on the result needs a null branch first.
	 */
	public static J_AIP_EXIF_GPSDIFFERENTIAL fromCode(int code){
		if(code == AIP_GPSDifferential_WithoutDiffCorrection.getCode()){
			return AIP_GPSDifferential_WithoutDiffCorrection;
		}else if(code == AIP_GPSDifferential_DiffCorrection.getCode()){
			return AIP_GPSDifferential_DiffCorrection;
		}else if(code == AIP_GPSDifferential_Unspecified.getCode()){
			return AIP_GPSDifferential_Unspecified;
		}else{
			return null;
		}
	}
	
	/**
	 * Set only by the private constructor, so getCode stays fixed for each constant.
	 */
	private int code;
	private J_AIP_EXIF_GPSDIFFERENTIAL(int code){
		this.code = code;
	}
	public int getCode() {
		return code;
	}
}

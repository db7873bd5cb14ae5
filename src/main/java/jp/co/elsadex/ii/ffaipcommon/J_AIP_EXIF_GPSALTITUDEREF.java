/*
 * Maps EXIF GPS altitude reference codes 0, 1 and 2 to enum constants.
 */
package jp.co.elsadex.ii.ffaipcommon;

/**
 * EXIF GPS高度基準タグ設定値
 *
 */
public enum J_AIP_EXIF_GPSALTITUDEREF {
	
	/** 0 海面上 */
	AIP_GPSAltitudeRef_SeaLevel(0),
	/** 1 海面基準 */
	AIP_GPSAltitudeRef_SeaLevelReference(1),
	/** 2 指定なし */
	AIP_GPSAltitudeRef_Unspecified(2);
	
	/**
	 * Compares the code with each constant in turn; any other value, such as 3 or -1, returns null
	 * rather than throwing, so callers must check the result.
	 */
	public static J_AIP_EXIF_GPSALTITUDEREF fromCode(int code){
		if(code == AIP_GPSAltitudeRef_SeaLevel.getCode()){
			return AIP_GPSAltitudeRef_SeaLevel;
		}else if(code == AIP_GPSAltitudeRef_SeaLevelReference.getCode()){
			return AIP_GPSAltitudeRef_SeaLevelReference;
		}else if(code == AIP_GPSAltitudeRef_Unspecified.getCode()){
			return AIP_GPSAltitudeRef_Unspecified;
		}else{
			return null;
		}
	}
	
	private int code;
	private J_AIP_EXIF_GPSALTITUDEREF(int code){
		this.code = code;
	}
	public int getCode() {
		return code;
	}
}

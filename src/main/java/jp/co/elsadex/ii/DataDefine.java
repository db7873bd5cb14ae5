/*
 * Holds the integer codes shared by the image-enhancement API: monotone, texture, hypertone,
 * color-table and scene-curve modes, output media, image source kinds, memory and file formats,
 * and channel indices. Each is a static int read directly by name, and the class has no methods.
 * Nothing here checks that a value passed elsewhere is one of these codes.
 */
package jp.co.elsadex.ii;

public class DataDefine {
	/**
	 * Base value from which this API's error codes are counted; no error code beyond the base
	 * appears in this class.
	 */
	public static int AIPII_ERR_BASE_CODE = 20000;	                            /* 画像強調エラーコード定義基準値 */

	/**
	 * Monotone choices run from 0 to 3, and 0 means none, so an int field that was never set
	 * selects no monotone.
	 */
	public static int AIPII_MONOTONE_NONE = 0x00;			                    /* モノトーン無し */
	public static int AIPII_MONOTONE_BW = 0x01;		                            /* モノトーン BW */
	public static int AIPII_MONOTONE_F_SEPIA = 0x02;	                        /* モノトーン F_sepia */
	public static int AIPII_MONOTONE_K_SEPIA = 0x03;	                        /* モノトーン K_sepia */

	/**
	 * Texture modes run from 0 to 2; OFF is 0, which matches the default of an unset int.
	 */
	public static int AIPII_TEXTUREENHANCE_MODE_OFF = 0x00;	                    /* テクスチャ補正無し */
	public static int AIPII_TEXTUREENHANCE_MODE_NORMAL = 0x01;	                /* テクスチャ補正ノーマル */
	public static int AIPII_TEXTUREENHANCE_MODE_SKYNR = 0x02;	                /* テクスチャ補正空用ノイズリダクション */

	/**
	 * Here 0 is AUTO rather than off, so an unset int field means automatic hypertone.
	 */
	public static int AIPII_HYPERTONE_MODE_AUTO = 0x00;			                /* ハイパートーンモード：自動 */
	public static int AIPII_HYPERTONE_MODE_LITE = 0x01;			                /* ハイパートーンモード：ライト */
	public static int AIPII_HYPERTONE_MODE_FULL = 0x02;			                /* ハイパートーンモード：フル */

	/**
	 * Color-table modes run from 0 to 2, and NORMAL is the zero default.
	 */
	public static int AIPII_COLORTABLE_MODE_NORMAL = 0x00;		                /* カラーテーブルモード：ノーマル */
	public static int AIPII_COLORTABLE_MODE_STUDIO = 0x01;	                    /* カラーテーブルモード：スタジオ */
	public static int AIPII_COLORTABLE_MODE_CX 	= 0x02;		                    /* カラーテーブルモード：CX */

	/**
	 * Scene curves are numbered 0 to 4 in decimal, unlike the hex-written groups above.
	 */
	public static int AIPII_SCENECURVE_STANDARD = 0;					        /* シーンカーブ種別：標準 */
	public static int AIPII_SCENECURVE_CLOUDY = 1;						        /* シーンカーブ種別：曇天・逆光特上 */
	public static int AIPII_SCENECURVE_STROBE = 2;						        /* シーンカーブ種別：ストロボ */
	public static int AIPII_SCENECURVE_BACKLIGHT = 3;					        /* シーンカーブ種別：逆光 */
	public static int AIPII_SCENECURVE_LINEAR = 4;						        /* シーンカーブ種別：リニア */

	/**
	 * MID is 0, which lies outside the 0x0010–0x0032 media codes below, so it cannot collide with
	 * any of them.
	 */
	public static int AIPII_OUTPUT_TYPE_MID = 0;			 //無し

	/**
	 * The high hex digit gives the processing family (0x001x AGX, 0x002x CX, 0x003x custom) and
	 * the low digit gives the use: 0 normal, 1 studio, 2 photobook. For example, 0x0031 is custom
	 * studio.
	 */
	public static int AIPII_OUTPUT_TYPE_AGX_NORMAL = 0x0010;		             /* 出力メディア：AGX処理無し(ノーマルプリント用) */
	public static int AIPII_OUTPUT_TYPE_AGX_STUDIO = 0x0011;		             /* 出力メディア：AGX処理無し(スタジオプリント用) */
	public static int AIPII_OUTPUT_TYPE_AGX_PHOTOBOOK = 0x0012;		             /* 出力メディア：AGX処理無し(フォトブック用) */
	public static int AIPII_OUTPUT_TYPE_CX_NORMAL = 0x0020;			             /* 出力メディア：CX処理無し(ノーマルプリント用) */
	public static int AIPII_OUTPUT_TYPE_CX_STUDIO = 0x0021;			             /* 出力メディア：CX処理無し(スタジオプリント用) */
	public static int AIPII_OUTPUT_TYPE_CX_PHOTOBOOK = 0x0022;		             /* 出力メディア：CX処理無し(フォトブック用) */
	public static int AIPII_OUTPUT_TYPE_CUSTOM_NORMAL = 0x0030;		             /* 出力メディア：任意指定処理無し(ノーマルプリント用) */
	public static int AIPII_OUTPUT_TYPE_CUSTOM_STUDIO = 0x0031;     	         /* 出力メディア：任意指定処理無し(スタジオプリント用) */
	public static int AIPII_OUTPUT_TYPE_CUSTOM_PHOTOBOOK = 0x0032;	             /* 出力メディア：任意指定処理無し(フォトブック用) */
	/**
	 * OFF is 0xFFFF (65535), far above every other media code.
	 */
	public static int AIPII_OUTPUT_TYPE_OFF  = 0xFFFF;					         /* 出力メディア：SMART-PRINT無し(デバッグ用) */

	/**
	 * Image source kind: 0 for a file, 1 for memory.
	 */
	public static int AIP_IMAGE_TYPE_FILE = 0;
	public static int AIP_IMAGE_TYPE_MEM = 1;

	/**
	 * These memory layout values are not consecutive (0, 3, 6, 7, 8, 19), so a loop over 0..n
	 * cannot enumerate them.
	 */
	public static int AIP_MEM_FORMAT_TD_24RGB_AL0 = 0;
	public static int AIP_MEM_FORMAT_TD_24BGR_AL4 = 3;
	public static int AIP_MEM_FORMAT_TD_32RGBA = 6;
	public static int AIP_MEM_FORMAT_TD_32BGRA = 7;
	public static int AIP_MEM_FORMAT_TD_8GRAY_AL0 = 8;
	public static int AIP_MEM_FORMAT_BU_24BGR_AL4 = 19;

	/**
	 * File formats are consecutive, from 0 (BMP) to 6 (PNG).
	 */
	public static int AIP_FILE_FORMAT_BMP = 0;
	public static int AIP_FILE_FORMAT_JFIF = 1;
	public static int AIP_FILE_FORMAT_EXIFJPEG = 2;
	public static int AIP_FILE_FORMAT_TIFF = 3;
	public static int AIP_FILE_FORMAT_EXIFTIFF = 4;
	public static int AIP_FILE_FORMAT_FRAW = 5;
	public static int AIP_FILE_FORMAT_PNG = 6;

	/**
	 * Unlike the fields above, these and the CMY values are final, so they are compile-time
	 * constants. R, G and B are 3 to 5, following C, M and Y at 0 to 2, so all six can be told
	 * apart in one int.
	 */
	public final static int RGB_R = 3; //解析RGB
	public final static int RGB_G = 4;
	public final static int RGB_B = 5;

	public final static int CMY_C= 0;//CMY
	public final static int CMY_M= 1;
	public final static int CMY_Y= 2;

}

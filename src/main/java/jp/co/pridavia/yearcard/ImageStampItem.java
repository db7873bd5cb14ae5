/*
 * Base for image stamps. It holds identity, type, image path, scale, centre and rotation, and
 * derives the scale limit and low-resolution status from the type.
 */
package jp.co.pridavia.yearcard;

import java.io.Serializable;

public abstract class ImageStampItem implements Serializable {

	public static final int TYPE_GENERAL_STAMP = 0;
	public static final int TYPE_TEMPLATE_STAMP = 1;
	public static final int TYPE_PHOTO_STAMP = 2;
	public static final int TYPE_TEMPLATE_YEAR = 3;

	/**
	 * Non-photo stamps cap at 2x. Photo stamps use Integer.MAX_VALUE as a float, which leaves them
	 * effectively uncapped.
	 */
	public static final float MAX_SCALE_IMAGE_STAMP = 2;

	public static final float MAX_SCALE_PHOTO_STAMP = Integer.MAX_VALUE;

	public static final float LOW_RESOLUTION_SCALE = 2;

	/**
	 * 識別ID
	 */
	public String identifier;
	
	/**
	 * スタンプの種類 (TYPE_*)
	 */
	public int type;

	/**
	 * スタンプのID
	 */
	public String stampID;
	/**
	 * スタンプ画像のパス
	 */
	public String path;

	/**
	 * スケール
	 */
	public double scale;
	/**
	 * スタンプの中心X座標
	 */
	public int centerX;
	/**
	 * スタンプの中心Y座標
	 */
	public int centerY;
	/**
	 * 回転情報
	 */
	public double rotation;

	public boolean isLowResolution() {
		// Only photo stamps are flagged, and only at scale 2 or more: a photo stamp at 2.0 gives
		// true, at 1.99 false, and a general stamp at 3.0 false.
		return type == TYPE_PHOTO_STAMP && LOW_RESOLUTION_SCALE <= scale;
	}
	
	public float maxScale() {
		return type == TYPE_PHOTO_STAMP ? MAX_SCALE_PHOTO_STAMP : MAX_SCALE_IMAGE_STAMP;
	}
}

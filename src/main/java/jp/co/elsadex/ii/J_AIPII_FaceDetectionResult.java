/*
 * Holds one detected face: right and left eye centres and a face centre as points, plus an integer
 * size and score. Points are copied on every read and write, so a caller never shares a point
 * object with the result, and a null point argument leaves the stored point as it was. The copy
 * constructor reuses the setters, so its copies are independent too.
 */
package jp.co.elsadex.ii;

import jp.co.elsadex.ii.ffaipcommon.J_AIP_Point;

public class J_AIPII_FaceDetectionResult {
	private J_AIP_Point m_rightEyeCenter;
	private J_AIP_Point m_leftEyeCenter;
	private J_AIP_Point m_faceCenter;
	private int m_faceSize;
	private int m_faceScore;

	/**
	 * Starts with fresh points rather than nulls, so the point getters return copies from the
	 * start.
	 */
	public J_AIPII_FaceDetectionResult() {
		m_rightEyeCenter = new J_AIP_Point();
		m_leftEyeCenter = new J_AIP_Point();
		m_faceCenter = new J_AIP_Point();
		m_faceSize = 0;
		m_faceScore = 0;
	}

	public J_AIP_Point getFaceCenter() {
		// Only an object built from a null source reaches this branch, because its point fields
		// stay null.
		if (m_faceCenter == null) {
			return null;
		}
		return new J_AIP_Point(m_faceCenter);
	}

	public int getFaceScore() {
		return m_faceScore;
	}

	public int getFaceSize() {
		return m_faceSize;
	}

	public J_AIP_Point getLeftEyeCenter() {
		if (m_leftEyeCenter == null) {
			return null;
		}
		return new J_AIP_Point(m_leftEyeCenter);
	}

	public J_AIP_Point getRightEyeCenter() {
		if (m_rightEyeCenter == null) {
			return null;
		}
		return new J_AIP_Point(m_rightEyeCenter);
	}

	public void setFaceCenter(J_AIP_Point faceCenter) {
		// Ignoring null keeps the current point, so no setter can clear a centre once it is set.
		if (faceCenter == null) {
			return;
		}
		m_faceCenter = new J_AIP_Point(faceCenter);
	}

	public void setFaceScore(int faceScore) {
		m_faceScore = faceScore;
	}

	public void setFaceSize(int faceSize) {
		m_faceSize = faceSize;
	}

	public void setLeftEyeCenter(J_AIP_Point leftEyeCenter) {
		if (leftEyeCenter == null) {
			return;
		}
		m_leftEyeCenter = new J_AIP_Point(leftEyeCenter);
	}

	public void setRightEyeCenter(J_AIP_Point rightEyeCenter) {
		if (rightEyeCenter == null) {
			return;
		}
		m_rightEyeCenter = new J_AIP_Point(rightEyeCenter);
	}
	/**
	 * A null source leaves every field at its Java default, null points and zero size and score,
	 * unlike the no-argument constructor; otherwise each field is copied through its setter, so
	 * each point is duplicated.
	 */
	public J_AIPII_FaceDetectionResult(J_AIPII_FaceDetectionResult src) {
		if (src == null)
			return;
		this.setRightEyeCenter(src.m_rightEyeCenter);
		this.setLeftEyeCenter(src.m_leftEyeCenter);
		this.setFaceCenter(src.m_faceCenter);
		this.setFaceSize(src.m_faceSize);
		this.setFaceScore(src.m_faceScore);
	}
}

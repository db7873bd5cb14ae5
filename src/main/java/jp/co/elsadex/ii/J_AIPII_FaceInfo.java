/*
 * Keeps a fixed table of 20 face detection results and a separate face count. getFaces and
 * setFaces copy each entry on the way out and in, so callers never share entries with the table.
 * The count is stored as given and is not tied to the table.
 */
package jp.co.elsadex.ii;

import java.text.MessageFormat;

public class J_AIPII_FaceInfo {
	private final static int AIPII_FACE_DETECTION_MAX_COUNT = 20;
	private int m_faceCount;
	private J_AIPII_FaceDetectionResult[] m_faces;

	public J_AIPII_FaceInfo() {
		// Every slot is filled with an empty result, and setFaces only writes copies, so getFaces
		// never yields null elements.
		m_faces = new J_AIPII_FaceDetectionResult[J_AIPII_FaceInfo.AIPII_FACE_DETECTION_MAX_COUNT];
		m_faceCount = 0;
		for (int i = 0; i < m_faces.length; i++) {
			m_faces[i] = new J_AIPII_FaceDetectionResult();
		}
	}

	public int getFaceCount() {
		return m_faceCount;
	}

	public J_AIPII_FaceDetectionResult[] getFaces() {
		J_AIPII_FaceDetectionResult[] result = new J_AIPII_FaceDetectionResult[m_faces.length];
		for (int i = 0; i < m_faces.length; i++) {
			result[i] = new J_AIPII_FaceDetectionResult(m_faces[i]);
		}
		return result;
	}

	/**
	 * Not checked against the table size; any int is kept as given.
	 */
	public void setFaceCount(int faceCount) {
		m_faceCount = faceCount;
	}

	public void setFaces(J_AIPII_FaceDetectionResult[] faces) {
		if (faces == null) {
			return;
		}
		// Copies only the first min(faces.length, 20) entries: a 25-element array fills all 20
		// slots and ignores the rest, while a 3-element array replaces slots 0 to 2 and leaves 3
		// to 19 as they were.
		int length = faces.length < m_faces.length ? faces.length : m_faces.length;
		for (int i = 0; i < length; i++) {
			if (faces[i] == null) {
				// Slots copied before the null entry keep their new values when this throws.
				throw new IllegalArgumentException(MessageFormat.format("faces[{0}] must not be null", i));
			}
			m_faces[i] = new J_AIPII_FaceDetectionResult(faces[i]);
		}
	}

}

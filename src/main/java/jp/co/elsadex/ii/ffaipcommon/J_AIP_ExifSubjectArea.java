/*
 * Holds up to four subject-area integers in a fixed array, with a count and a validity flag. The
 * count is stored separately and never checked against the array, so callers decide how many
 * entries are meaningful. Each object owns its array, but the getter hands it out directly.
 */
package jp.co.elsadex.ii.ffaipcommon;

public class J_AIP_ExifSubjectArea {
    /**
     * 被写体エリアの最大数
     */
    private static final int AIP_EXIF_MAX_SUBJECT_AREA = 4;

    /**
     * 有
     */
    private boolean m_isValid;

    /**
     * 被写体エリア数
     */
    private int     m_subjectAreaNum;

    /**
     * 被写体エリア値
     */
    private int[]   m_subjectArea = new int[AIP_EXIF_MAX_SUBJECT_AREA];


    public J_AIP_ExifSubjectArea() {
    }

    public boolean getIsValid() {
        return m_isValid;
    }

    /**
     * Returns the internal array itself, so writes made by the caller change this object.
     */
    public int[] getSubjectArea() {
        return m_subjectArea;
    }

    public int getSubjectAreaNum() {
        return m_subjectAreaNum;
    }


    public void setIsValid(boolean isValid) {
        m_isValid = isValid;
    }

    /**
     * Copies exactly four entries. An area shorter than four throws
     * ArrayIndexOutOfBoundsException, and entries past index 3 are ignored.
     */
    public void setSubjectArea(int[] area) {
        for (int i = 0; i < m_subjectArea.length; i++) {
            m_subjectArea[i] = area[i];
        }
    }

    public void setSubjectAreaNum(int areaNum) {
        m_subjectAreaNum = areaNum;
    }


	// コピーコンストラクタ
	public J_AIP_ExifSubjectArea(J_AIP_ExifSubjectArea org) {
        m_isValid = org.m_isValid;
        m_subjectAreaNum = org.m_subjectAreaNum;
        // Reuses setSubjectArea so the copy fills its own array rather than sharing org's.
        setSubjectArea(org.m_subjectArea);
	}

}

/*
 * Holds a numerator and denominator in int fields with a validity flag, with the same members as
 * J_AIP_ExifRational. The one-argument getNumerator and getDenominator overloads store values, and
 * the no-argument ones read them.
 */
package jp.co.elsadex.ii.ffaipcommon;

public class J_AIP_ExifSRational {

    private boolean m_isValid;
    private int m_numerator;
    private int m_denominator;

    public J_AIP_ExifSRational() {
    }

    public int getDenominator() {
        return m_denominator;
    }

    public boolean getIsValid() {
        return m_isValid;
    }

    public int getNumerator() {
        return m_numerator;
    }

    public void setIsValid(boolean isValid) {
        m_isValid = isValid;
    }
    /**
     * Stores the numerator; the value is kept exactly as passed, sign included.
     */
    public void getNumerator(int numerator) {
        m_numerator = numerator;
    }
    public void getDenominator(int denominator) {
        m_denominator = denominator;
    }

    // コピーコンストラクタ
    public J_AIP_ExifSRational(J_AIP_ExifSRational org) {
        // Copies primitives only, so later changes to org do not reach this object.
        m_isValid = org.m_isValid;
        m_numerator = org.m_numerator;
        m_denominator = org.m_denominator;
    }

}

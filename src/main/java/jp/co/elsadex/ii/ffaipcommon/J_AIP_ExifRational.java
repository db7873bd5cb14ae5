/*
 * Holds a rational as an int numerator and denominator plus a validity flag. Values are read with
 * the no-argument getNumerator and getDenominator and written with the overloads of the same names
 * that take an int. No division is done here, so a zero denominator is stored as is.
 */
package jp.co.elsadex.ii.ffaipcommon;

public class J_AIP_ExifRational {

    /**
     * 有
     */
    private boolean m_isValid;

    /**
     * 分子
     */
    private int m_numerator;

    /**
     * 分母
     */
    private int m_denominator;

    public J_AIP_ExifRational() {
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
     * This one-argument overload stores the numerator rather than returning it.
     */
    public void getNumerator(int numerator) {
        m_numerator = numerator;
    }
    public void getDenominator(int denominator) {
        m_denominator = denominator;
    }

    // コピーコンストラクタ
    public J_AIP_ExifRational(J_AIP_ExifRational org) {
        // All three fields are primitives, so the copy is fully independent of org.
        m_isValid = org.m_isValid;
        m_numerator = org.m_numerator;
        m_denominator = org.m_denominator;
    }



}

/*
 * Plain holder for one color's R, G, B and alpha ints; no range is enforced, and each channel
 * reads 0 until set.
 */
package jp.co.elsadex.ii;

public class J_AIPII_Color
{
	private int m_r;
	private int m_g;
	private int m_b;
	private int m_a;	// a は、アルファ値（入力データには対応していない。出力データならば必要）*
	
	/* Get */
	public int getR() { return m_r; }
	public int getG() { return m_g; }
	public int getB() { return m_b; }
	public int getA() { return m_a; }
	
	/* Set */
	public void setR( int val ) { m_r = val; }
	public void setG( int val ) { m_g = val; }
	public void setB( int val ) { m_b = val; }
	public void setA( int val ) { m_a = val; }
}

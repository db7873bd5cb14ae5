/*
 * Plain holder for two strings, a signature and an input profile file name, with no checks; both
 * stay null until set.
 */
package jp.co.elsadex.ii;

public class J_AIPII_AnalysisData {

	private String m_signature;
	private String m_inputProfileFile;

	/* Get */
	public String getInputProfileFile() { return m_inputProfileFile; }

	public String getSignature() { return m_signature; }

	/* Set */
	public void setInputProfileFile( String val ) { m_inputProfileFile = val; }

	public void setSignature( String val ) { m_signature = val; }
}

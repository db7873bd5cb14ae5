/*
 * Exposes a native image analysis and enhancement library to Java. The native methods bind to the
 * library loaded in the static block, and each wrapper forwards its arguments unchanged and
 * returns the native int as is. Initialization and environment setting are static, while analysis,
 * enhancement and parameter setting are instance calls. J_AIPII_AnalysisData is a parameter of
 * both analyze and enhance, so one object can carry from the first call to the second.
 */
package jp.co.elsadex.ii;

import android.content.Context;

import jp.co.elsadex.ii.ffaipcommon.J_AIP_Image;

public class ImageIntelligence {
	/**
	 * The wrappers neither convert nor validate arguments, so null handling and the meaning of the
	 * returned int are left to native code.
	 */
	public native int NAIPIIAnalyzeImage(J_AIP_Image inputImage,
											int enhance_need, J_AIPII_AnalysisData outputData,
											String inputProfileName, J_AIPII_TagData tagData,
											J_AIPII_FaceInfo faceInfo);
	public native int NAIPIIEnhanceImage(J_AIP_Image inputImage, J_AIP_Image outputImage,
											J_AIPII_AnalysisData analysisData, J_AIPII_EnhanceParam param,
											String inputProfileName);
	public native int NAIPIISetEnhanceParam(int category, J_AIPII_EnhanceParam param);

	/**
	 * This is static, so it can run before any instance exists; the Context is passed straight to
	 * native code.
	 */
	public static native int NAIPIIInitialize(String resdir, Context context);
	public  static int AIPII_Initialize(String resdir, Context context)
	{
		return NAIPIIInitialize(resdir, context);
	}

	public static native int NSetEnv(String key, String value);
	public  static int SetEnv(String key, String value)
	{
		return NSetEnv(key, value);
	}


	public native int NAIPIIEnhanceImageExtend(J_AIP_Image inputImage, J_AIP_Image outputImage,
			J_AIPII_AnalysisData analysisData, J_AIPII_EnhanceParamExtend param,
			String inputProfileName);
	public int AIPII_EnhanceImageExtend(J_AIP_Image inputImage, J_AIP_Image outputImage,
			J_AIPII_AnalysisData analysisData, J_AIPII_EnhanceParamExtend param,
			String inputProfileName)
	{
		return NAIPIIEnhanceImageExtend(inputImage,  outputImage,
				 analysisData,  param,
				inputProfileName);
	}

	public native int NAIPIISetEnhanceParamExtend(int category, J_AIPII_EnhanceParamExtend param);
	public int AIPII_SetEnhanceParamExtend(int category, J_AIPII_EnhanceParamExtend param)
	{
		return NAIPIISetEnhanceParamExtend(category,  param);
	}
	public int AIPII_AnalyzeImage(J_AIP_Image inputImage,
			int enhance_need, J_AIPII_AnalysisData outputData,
			String inputProfileName, J_AIPII_TagData tagData,
			J_AIPII_FaceInfo faceInfo){
		return NAIPIIAnalyzeImage(inputImage,
				enhance_need,  outputData,
				inputProfileName,  tagData,
				faceInfo);

	}
	public int AIPII_EnhanceImage(J_AIP_Image inputImage, J_AIP_Image outputImage,
			J_AIPII_AnalysisData analysisData, J_AIPII_EnhanceParam param,
			String inputProfileName){
		return NAIPIIEnhanceImage( inputImage,  outputImage,
				 analysisData,  param,
				inputProfileName);
	}
	public int AIPII_SetEnhanceParam(int category, J_AIPII_EnhanceParam param){
		return NAIPIISetEnhanceParam( category,  param);
	}

	static {
		// Runs once, when the class is initialized and before any method here can run. If the
		// library is not found, loadLibrary throws UnsatisfiedLinkError and the class fails to
		// initialize.
		System.loadLibrary("ffaipiijni");//.so文件
	}
}

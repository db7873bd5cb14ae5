/*
 * Holds the html text Gson reads from the html key.
 */
package jp.co.pridavia.yearcard.api.data;

import com.google.gson.annotations.SerializedName;

/**
 * 複数箇所印刷の案内HTML
 */
public class MultiPrintsInformationResult {
	@SerializedName("html")
	public String html;
}

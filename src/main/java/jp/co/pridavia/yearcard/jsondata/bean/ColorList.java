/*
 * Abstract source of the colour codes the app shows, as integers.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import java.util.List;

public abstract class ColorList {
	/**
	 * アプリで表示するカラーコードを返すメソッド
	 * 
	 * @return カラーコードのリスト
	 */
	public abstract List<Integer> getColorList();
}

/*
 * String helpers for card text: replacing ASCII digits and the hyphen with kanji characters, an
 * equality check that tolerates a null first argument, and fitting text to a width where wide
 * characters count as two units and others as one.
 */
package jp.co.pridavia.yearcard.util;

import java.util.HashMap;
import java.util.Map;

public final class TextFormatUtil {

  private static final Map<String,String>kanjiDigits;
  static {
    kanjiDigits = new HashMap<String,String>();
    kanjiDigits.put("0", "◯");
    kanjiDigits.put("1", "一");
    kanjiDigits.put("2", "二");
    kanjiDigits.put("3", "三");
    kanjiDigits.put("4", "四");
    kanjiDigits.put("5", "五");
    kanjiDigits.put("6", "六");
    kanjiDigits.put("7", "七");
    kanjiDigits.put("8", "八");
    kanjiDigits.put("9", "九");
    kanjiDigits.put("-", "ー");
  }

  /** 数字を漢数字に置き換えます */
  public static String replaceDigitsWithKanji(String text) {
    // HashMap order is unspecified, but no replacement value is itself a key, so the order does
    // not change the result. For example, "2024-1" becomes "二◯二四ー一".
    for (String keys: kanjiDigits.keySet()) {
      text = text.replace(keys, kanjiDigits.get(keys));
    }
    return text;
  }

  /** null-safe な文字列一致チェックです */
  public static boolean equalsSafe(String a, String b) {
    // A null a always gives false, even when b is also null.
    return a != null && a.equals(b);
  }

  /**
   * 指定した文字数で文字列の幅を統一します
   *
   * @param text 対象の文字列
   * @param charsH 揃えたい文字数
   */
  public static String fitToWidth(String text, int charsH) {
    // The width is measured in half-width units, so charsH 3 allows 6 units.
    int maxCharW = charsH *2;
    int textWidthCur = 0;
    int i;
    for (i = 0; i <text.length(); i++) {
      char ch = text.charAt(i);
      if (WideCharUtil.isWideChar(ch)) {
        textWidthCur += 2;
      } else {
        textWidthCur += 1;
      }
      // Truncates before the character that overflows. With charsH 2 and "あいう", the running widths
      // are 2, 4 and then 6 at index 2, so the result is "あい". If the very first character
      // overflows, the result is empty.
      if (textWidthCur > maxCharW) {
        if (i == 0) {
          return "";
        } else {
          return text.substring(0, i);
        }
      }
    }
    // The remaining units are filled with full-width spaces, two units each, and an odd leftover
    // unit is dropped. With charsH 3 and "abc", 3 units remain, so one space is appended.
    int paddingRemainW = maxCharW - textWidthCur;
    int paddingW = paddingRemainW / 2; // 全角スペースは2幅分
    if (paddingW > 0) {
      StringBuilder sb = new StringBuilder();
      sb.append(text);
      for (int j = 0; j < paddingW; j++) {
        sb.append("　");
      }
      text = sb.toString();
    } else {
      return text;
    }
    return text;
  }
}

/*
 * Builds the order summary text as a SpannableStringBuilder, one choice per line in a fixed order:
 * product kind, then addressing, then mailing method, with smaller notes for some combinations.
 * buildSummary passes 0 for cardTypeToAllowSilver, which allows the silver-type note.
 */
package jp.co.pridavia.yearcard.order;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

public final class OrderSummaryBuilder {
    public static SpannableStringBuilder buildSummary(String entryName,
                                                         Boolean isGinsu,
                                                         Boolean isFullname,
                                                         Boolean isHomeDelivery) {
        return buildSummaryText(entryName, isGinsu, isFullname, isHomeDelivery, 0);
    }

    public static SpannableStringBuilder buildSummaryText(String entryName,
                                                            Boolean isGinsu,
                                                            Boolean isFullname,
                                                            Boolean isHomeDelivery,
                                                            int cardTypeToAllowSilver) {
        SpannableStringBuilder summaryText = new SpannableStringBuilder();

        summaryText.append("ご注文内容");

        // A null choice ends the text at that point, so a choice is printed only when every
        // earlier one is set; this also keeps the Boolean unboxing below away from null.
        if (isGinsu == null) {
            return summaryText;
        }

        summaryText.append('\n');
        summaryText.append(entryName).append("の種類：");
        if (isGinsu) {
            summaryText.append("銀塩");
        } else {
            summaryText.append("印刷");
        }

        if (isFullname == null) {
            return summaryText;
        }

        summaryText.append('\n');
        summaryText.append("宛名：");
        if (isFullname) {
            summaryText.append("あり");
        } else {
            summaryText.append("なし");
        }

        if (isHomeDelivery == null) {
            return summaryText;
        }

        // With no note, this newline and the next one leave an empty line between the address and
        // mailing lines.
        summaryText.append('\n');

        // The note appears only for isGinsu true, isFullname false and cardTypeToAllowSilver 0.
        // start is taken before the append, so the 0.9 size span covers just the note text.
        if (isGinsu && !isFullname && cardTypeToAllowSilver == 0) {
            int start = summaryText.length();
            summaryText.append("（銀塩タイプは宛名なしのみとなります）");
            summaryText.setSpan(new RelativeSizeSpan(0.9f), start, summaryText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        summaryText.append('\n');
        summaryText.append("郵送方法：");
        if (isHomeDelivery) {
            summaryText.append("自宅郵送");
        } else {
            summaryText.append("直接投函");
        }

        summaryText.append('\n');

        // E.g. isFullname false with isHomeDelivery true adds a second smaller note on its own
        // line after the mailing line.
        if (!isFullname && isHomeDelivery) {
            int start = summaryText.length();
            summaryText.append("（宛名なしの場合は、自宅郵送となります）");
            summaryText.setSpan(new RelativeSizeSpan(0.9f), start, summaryText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            summaryText.append('\n');
        }

        return summaryText;
    }
}

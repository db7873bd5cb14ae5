/*
 * Reads a pair of integer pairs written as {{a,b},{c,d}} from a string, starting the scan at a
 * given index. It uses IntPairParser for each inner pair and that parser's end index to carry on
 * scanning after it. The result is a two-element array of two-element arrays, or null when any
 * part is missing.
 */
package jp.co.pridavia.yearcard.files;

public class NestedPairParser {
    private String source;
    private int start;
    private int[][] values;

    public NestedPairParser(String str, int start) {
        this.source = str;
        this.start = start;
        this.values = null;
    }

    public int[][] getValues() {
        return this.values;
    }

    /**
     * Trace for "{{1,2},{3,4}}": the outer '{' is at 0, the first inner parse starts at 1 and ends
     * at 5, and the ',' is found at 6. The second inner parse starts at 7 and ends at 11, and the
     * '}' at 12 completes [[1,2],[3,4]].
     */
    public void parse() {
        for (int i = this.start; i < this.source.length(); i++) {
            //見つからないときはnullを返す
            if (this.source.charAt(i) == '{') {
                if (i + 1 >= this.source.length()) {
                    this.values = null;
                    return;
                }
                // The inner parser looks for its own '{' from i + 1, so characters before the
                // first inner pair are skipped over.
                IntPairParser left = new IntPairParser(this.source, i + 1);
                left.parse();
                int[] right = left.getValues();
                if (right == null) {
                    this.values = null;
                    return;
                }
                // Scanning resumes past the first pair's closing brace so that its inner comma is
                // not taken for the separator between pairs.
                for (int j = left.getEnd() + 1; j < this.source.length(); j++) {
                    //見つからないときはnullを返す
                    if (this.source.charAt(j) == ',') {
                        if (j + 1 >= this.source.length()) {
                            this.values = null;
                            return;
                        }
                        IntPairParser rightParser = new IntPairParser(this.source, j + 1);
                        rightParser.parse();
                        int[] left2 = rightParser.getValues();
                        if (left2 == null) {
                            this.values = null;
                            return;
                        }
                        // Any '}' after the second pair completes the match; characters in between
                        // are not checked.
                        for (int k = rightParser.getEnd() + 1; k < this.source.length(); k++) {
                            //見つからないときはnullを返す
                            if (this.source.charAt(k) == '}') {
                                this.values = new int[2][];
                                this.values[0] = right;
                                this.values[1] = left2;
                                return;
                            }
                        }
                        this.values = null;
                        return;
                    }
                }
                this.values = null;
                return;
            }
        }
        this.values = null;
    }
}

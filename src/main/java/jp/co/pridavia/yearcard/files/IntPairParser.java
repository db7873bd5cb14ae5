/*
 * Scans a string from a given index for the first text of the form {a,b} and reads a and b as
 * integers. A caller builds it, calls parse, then reads getValues, which is null on failure. On
 * success it can also read getEnd, the index of the closing brace, which lets NestedPairParser
 * carry on scanning after an inner pair.
 */
package jp.co.pridavia.yearcard.files;

public class IntPairParser {
    private String source;
    private int start;
    private int[] values;
    /**
     * Index of the closing brace of the pair found; stays -1 until a parse succeeds.
     */
    private int end;

    public IntPairParser(String str, int start) {
        this.source = str;
        this.start = start;
        this.values = null;
        this.end = -1;
    }

    public int[] getValues() {
        return this.values;
    }

    public int getEnd() {
        return this.end;
    }

    /**
     * Takes the first '{' at or after start, the first ',' after it and the first '}' after that.
     * For "{3,4}" from 0: i=0, j=2, k=4, giving "3" and "4" and end 4. The text between the
     * delimiters goes whole to Integer.parseInt, so spaces or other characters there make it throw
     * NumberFormatException rather than leave null.
     */
    public void parse() {
        for (int i = this.start; i < this.source.length(); i++) {
            //見つからないときはnullを返す
            if (this.source.charAt(i) == '{') {
                if (i + 1 >= this.source.length()) {
                    this.values = null;
                    return;
                }
                for (int j = i + 1; j < this.source.length(); j++) {
                    //見つからないときはnullを返す
                    if (this.source.charAt(j) == ',') {
                        if (j + 1 >= this.source.length()) {
                            this.values = null;
                            return;
                        }
                        for (int k = j + 1; k < this.source.length(); k++) {
                            //見つからないときはnullを返す
                            if (this.source.charAt(k) == '}') {
                                this.end = k;
                                String str1 = this.source.substring(i + 1, j - 1 + 1);
                                String str2 = this.source.substring(j + 1, k - 1 + 1);
                                this.values = new int[]{
                                        Integer.parseInt(str1),
                                        Integer.parseInt(str2)
                                };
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

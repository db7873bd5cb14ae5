/*
 * Holds one mutable long, read with getValue and replaced with setValue; it starts at zero unless
 * the constructor is given a value.
 */
package jp.co.elsadex.ii.ffaipcommon;

public class J_AIP_LongRef {
  private long value;

  public J_AIP_LongRef(){
    value = 0;
  }

  public long getValue() {
    return value;
  }
  public void setValue(long _value) {
    value = _value;
  }
  public J_AIP_LongRef(long _value) {
    value = _value;
  }
}

/*
 * Mutable background description holding an identifier, a stored background type, an enabled flag,
 * a color and a pattern, and able to tell whether it calls for a change.
 */
package jp.co.pridavia.yearcard;

import jp.co.pridavia.yearcard.db.entity.DBBackground;

public abstract class BackgroundSetting {
    public String identifier;
    public DBBackground.Type type;
    public boolean enable;
    public int color;
    public String pattern;

    /**
     * True only when enabled and the type is COLOR or PATTERN; a disabled setting or any other
     * type yields false.
     */
    public boolean needChanged() {
        if (!enable) {
            return false;
        }
        if (type != DBBackground.Type.COLOR && type != DBBackground.Type.PATTERN) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Needs type to be non-null, since its id is formatted here.
        return String.format("id:%s type:%d enable:%b color:%d pattern:%s",
                identifier, type.getId(), enable, color, pattern);
    }
}

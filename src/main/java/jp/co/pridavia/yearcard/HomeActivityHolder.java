/*
 * Exposes the HomeActivity class as a shared constant reference.
 */
package jp.co.pridavia.yearcard;

import jp.co.pridavia.yearcard.activity.HomeActivity;

public final class HomeActivityHolder {
    public static final Class activityClass = HomeActivity.class;
}

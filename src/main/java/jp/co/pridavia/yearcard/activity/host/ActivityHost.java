/*
 * Gives access to an activity's renderer, refresh and progress handler.
 */
package jp.co.pridavia.yearcard.activity.host;

/**
 * Activity instance host
 */
public interface ActivityHost {

    ThrottleState getRenderer();
    void refresh();
    ActivityHandler getHandler();

}

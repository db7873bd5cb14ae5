/*
 * Common abstract Thread base for background workers such as ImageLoader.
 */
package jp.co.pridavia.yearcard;

public abstract class WorkerThread extends Thread {
    protected WorkerThread() {
    }
}

/*
 * Polled by long-running work to learn whether it should stop early.
 */
package jp.co.pridavia.yearcard;

public interface Cancellable {
    boolean isCancelled();
}

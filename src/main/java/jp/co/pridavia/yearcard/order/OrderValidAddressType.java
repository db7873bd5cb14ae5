/*
 * Address choices that a template allows, as returned by OrderHelper.
 */
package jp.co.pridavia.yearcard.order;

public enum OrderValidAddressType {
    BOTH, ONLY_ADDRESS, ONLY_NO_ADDRESS, INVALID
}

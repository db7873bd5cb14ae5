/*
 * Holds two public, mutable static port numbers that any code can reassign.
 */
package jp.co.pridavia.yearcard.config;

public class ServerPorts {
    public static int primaryPort = 11413;
    public static int secondaryPort = 11414;
}

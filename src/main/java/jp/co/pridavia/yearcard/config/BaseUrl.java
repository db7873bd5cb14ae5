/*
 * Returns a single hard-coded base URL string, which ends with a slash.
 */
package jp.co.pridavia.yearcard.config;

public class BaseUrl {
    public static String getBaseUrl()
    {
        return "https://m.cardshop.example/V4/";
    }
}

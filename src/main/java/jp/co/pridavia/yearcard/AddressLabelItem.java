/*
 * Read-only contract describing an address label: its text fields, font and scale, color with
 * shadow and alpha, and placement by center point.
 */
package jp.co.pridavia.yearcard;

import java.util.List;

public interface AddressLabelItem {
    String getFontName();
    double getScale();
    String getAddress();
    String getName();
    List<String> getFirstNames();

    int getR();
    int getG();
    int getB();
    double getShadow();
    double getAlpha();

    int getCenterX();
    int getCenterY();
    int getType();

    int getColor();
    int getShadowColor();
    String getZipCode();
    String getTelNumber();
}

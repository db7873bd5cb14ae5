/*
 * Holds one card element's placement, colour, scale, alpha, shadow, text fields and font name, and
 * exposes them through the AddressLabelItem getters and plain setters. Colour is kept as separate
 * r, g and b channels: setColor splits a packed colour into them, while getColor and
 * getShadowColor rebuild packed colours from them.
 */
package jp.co.pridavia.yearcard;

import android.graphics.Color;

import java.util.List;

abstract public class BaseCardItem implements AddressLabelItem {
	/**
	 * Returns true when no font name is set, with null and the empty string treated alike.
	 */
	public boolean isOld() {
		String fontName = this.fontName;
		return fontName == null || fontName.length() == 0;
	}

	/**
	 * Fields are public, so callers may write them directly and skip the setters; the getters
	 * simply read back whatever is stored.
	 */
	public String identifier;
	public int centerX;
	public int centerY;
	public int r;
	public int g;
	public int b;
	public int type;
	public double scale;
	public double alpha;
	public double shadow;
	public List<String> firstNames;
	public String name;
	public String address;
	public String telNumber;
	public String zipCode;
	public String fontName;

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public double getAlpha() {
		return alpha;
	}

	@Override
	public int getB() {
		return b;
	}

	@Override
	public int getCenterX() {
		return centerX;
	}

	@Override
	public int getCenterY() {
		return centerY;
	}

	@Override
	public int getColor() {
		return Color.rgb(r, g, b);
	}

	@Override
	public List<String> getFirstNames() {
		return firstNames;
	}

	@Override
	public String getFontName() {
		return fontName;
	}

	@Override
	public int getG() {
		return g;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getR() {
		return r;
	}

	@Override
	public double getScale() {
		return scale;
	}

	@Override
	public double getShadow() {
		return shadow;
	}

	@Override
	public int getShadowColor() {
		float mean = (r + g + b) / 3f;
		if (mean > 255f / 2) {
			return Color.argb((int) ((1 - shadow) * 255), 0, 0, 0);
		} else {
			return Color.argb((int) ((1 - shadow) * 255), 255, 255, 255);
		}
	}

	@Override
	public String getTelNumber() {
		return telNumber;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public String getZipCode() {
		return zipCode;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setAlpha(double alpha) {
		this.alpha = alpha;
	}

	public void setB(int value) {
		this.b = value;
	}

	public void setCenterX(int value) {
		this.centerX = value;
	}

	public void setCenterY(int value) {
		this.centerY = value;
	}

	/**
	 * Only the red, green and blue channels are kept; the alpha of the given colour is discarded.
	 */
	public void setColor(int color) {
		this.r = Color.red(color);
		this.g = Color.green(color);
		this.b = Color.blue(color);
	}

	public void setFirstNames(List<String> firstNames) {
		this.firstNames = firstNames;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public void setG(int value) {
		this.g = value;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setR(int value) {
		this.r = value;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public void setShadow(double shadow) {
		this.shadow = shadow;
	}

	public void setTelNumber(String telNumber) {
		this.telNumber = telNumber;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}
}

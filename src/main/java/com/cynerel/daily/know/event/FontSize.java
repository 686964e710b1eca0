package com.cynerel.daily.know.event;

/**
 * 字体大小改变事件
 * 
 * Carries the font size read back from the "MfontSize" key when it was posted.
 */
public class FontSize {
	/**
	 * Fixed at construction with no setter, so the posted value cannot change afterwards.
	 */
	private int fontSize;

	public FontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public int getFontSize() {
		return fontSize;
	}

}

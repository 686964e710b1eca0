/*
 * ImageSpan that draws the given drawable while carrying a View, a width, a height and an isFirst
 * flag that starts true, all readable and replaceable through accessors.
 */
package cynerel.text.style;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;
import android.view.View;

public class PlaceholderSpan extends ImageSpan {

	private View child;
	private boolean isFirst = true;
	private int width;
	private int height;

	/**
	 * The argument order puts height before width.
	 */
	public PlaceholderSpan(Drawable d, View child, int height, int width) {
		super(d);
		this.child = child;
		this.height = height;
		this.width = width;
	}

	public View getChild() {
		return child;
	}

	public void setChild(View child) {
		this.child = child;
	}

	public boolean isFirst() {
		return isFirst;
	}

	public void setFirst(boolean isFirst) {
		this.isFirst = isFirst;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}

/*
 * Line height span that stores top and bottom padding values with getters and setters. Its
 * chooseHeight is empty, so it leaves the font metrics, and thus line heights, unchanged.
 */
package cynerel.text.style;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

public class PaddingVerticalSpan implements LineHeightSpan {
	private int PaddingUp;
	private int PaddingBottom;

	public PaddingVerticalSpan(int PaddingUp, int PaddingBottom) {
		this.PaddingUp = PaddingUp;
		this.PaddingBottom = PaddingBottom;
	}

	@Override
	public void chooseHeight(CharSequence text, int start, int end,
			int spanstartv, int v, Paint.FontMetricsInt fm) {
	}

	public int getPaddingUp() {
		return PaddingUp;
	}

	public void setPaddingUp(int paddingUp) {
		PaddingUp = paddingUp;
	}

	public int getPaddingBottom() {
		return PaddingBottom;
	}

	public void setPaddingBottom(int paddingBottom) {
		PaddingBottom = paddingBottom;
	}

}

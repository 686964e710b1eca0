/*
 * Clickable span that carries a content ID, set from a string or read as one string from a Parcel.
 * Clicking only checks whether the view's context implements CallBack. Drawing keeps the paint's
 * current color and turns off the underline that ClickableSpan adds.
 */
package cynerel.text.style;

import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class ContentSpan extends ClickableSpan {
	
	private final String mContentID;
	
	public ContentSpan(String ContentID) {
		mContentID = ContentID;
	}
	public ContentSpan(Parcel src) {
		mContentID = src.readString();
	}

	public String getContentID() {
		return mContentID;
	}
	@Override
	public void onClick(View widget) {
		boolean isCallBack = widget.getContext() instanceof CallBack;
	}
	public interface CallBack {
		public void UpdateArticle(String mID);
	}
	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(ds.getColor());
		ds.setUnderlineText(false);
	}
	
}

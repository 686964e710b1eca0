package com.cynerel.daily.know.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.cynerel.daily.know.R;

/**
 * 带清除按钮的输入框
 * 
 * The clear drawable sits on the right while the field has focus and text; a tap on it empties
 * the field.
 */
public class CleanEditText extends EditText {
	private Drawable mClearDrawable;

	public CleanEditText(Context context) {
		this(context, null);
	}

	public CleanEditText(Context context, AttributeSet attrs) {
		// editTextStyle keeps the look and focus behaviour of a plain EditText.
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public CleanEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// A drawableRight given in the layout is used as the clear button; otherwise the grey
		// delete icon.
		mClearDrawable = getCompoundDrawables()[2];
		if (mClearDrawable == null) {
			mClearDrawable = getResources().getDrawable(R.drawable.ic_delete_grey);
		}
		// setCompoundDrawables draws nothing without bounds, unlike the WithIntrinsicBounds
		// variant.
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(),
				mClearDrawable.getIntrinsicHeight());
		// Starts hidden; focus and text then decide when it appears.
		setClearIconVisible(false);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The hasFocus check keeps the icon hidden when code sets text on an unfocused
				// field.
				setClearIconVisible(hasFocus() && s.length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		setClearIconVisible(focused && getText().length() > 0);
	}

	/**
	 * A touch released over the clear drawable, between the text's right edge and the padding,
	 * empties the field.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Checks the drawable currently shown, so taps on that spot do nothing while the icon is
		// hidden.
		if (event.getAction() == MotionEvent.ACTION_UP
				&& getCompoundDrawables()[2] != null) {
			// The hit area runs from width minus totalPaddingRight to width minus paddingRight,
			// covering the drawable and its padding.
			boolean touchable = event.getX() > (getWidth() - getTotalPaddingRight())
					&& event.getX() < (getWidth() - getPaddingRight());
			if (touchable) {
				// Clearing fires onTextChanged with empty text, which hides the icon again.
				setText("");
			}
		}
		// The event is still passed on, so normal cursor and focus handling also happen.
		return super.onTouchEvent(event);
	}

	private void setClearIconVisible(boolean visible) {
		Drawable right = visible ? mClearDrawable : null;
		Drawable[] drawables = getCompoundDrawables();
		// The other three drawables are kept as they are.
		setCompoundDrawables(drawables[0], drawables[1], right, drawables[3]);
	}
}

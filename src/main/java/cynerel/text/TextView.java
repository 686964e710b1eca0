package cynerel.text;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The view that shows the engine's styled text (comments, questions, the article's text); layouts
 * name it by its full class name.
 */
public class TextView extends android.widget.TextView {

	public TextView(Context context) {
		super(context);
	}

	/**
	 * Layouts naming this class are inflated through this two-argument constructor, so it must
	 * stay.
	 */
	public TextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}

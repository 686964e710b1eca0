package cynerel.text;

import android.text.Spanned;

/**
 * Entry point of the app's HTML text engine: comments, questions and the article's text are
 * turned into styled text with the tag and class styles kept by XingYunLocalSP.
 */
public class Html {

	/**
	 * No instances are made; conversion goes only through the static method.
	 */
	private Html() {
	}

	/**
	 * Converts an HTML fragment into styled text; no EngineHelper, so images and widgets are left
	 * out.
	 */
	public static Spanned fromHtml(String source) {
		// A new converter per call, so no state is carried from one fragment to the next.
		return new CynerelHtmlToSpannedConverter(source, null).convert();
	}

}

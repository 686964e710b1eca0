/*
 * Converts an HTML fragment to a Spanned in one pass. convert walks the source, sending tags to
 * handleTag, entities to decodeEntity and other characters to appendChar, all writing into one
 * SpannableStringBuilder. Open elements wait on mOpenElements with their start offset; when one
 * closes, endElement covers the range from that offset to the current end with tag spans and the
 * merged JSON style from getStyle. Block tags add line breaks through newLines and ensureLines,
 * and images and widgets from the optional EngineHelper become single object characters. The
 * instance holds its output, so each one converts one source once.
 */
package cynerel.text;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;

import com.cynerel.lib.AppCynerel;
import com.cynerel.lib.XingYunLocalSP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cynerel.text.style.ContentSpan;
import cynerel.text.style.PaddingVerticalSpan;
import cynerel.text.style.PlaceholderSpan;
import cynerel.text.style.UnBreakSpan;
import cynerel.text.util.EngineHelper;

/**
 * Turns an HTML fragment into styled text. Tags are read by a tolerant scanner (unclosed tags are
 * closed at the end, a tag cut off by truncation is dropped), and each element gets the spans of
 * the JSON style stored for its tag and for its classes (".name") in XingYunLocalSP. Sizes and
 * paddings in those styles are multiples of the base font size.
 */
public class CynerelHtmlToSpannedConverter {

	/**
	 * Kinds of embedded widget (classes contentAudio / contentVideo) the EngineHelper builds a
	 * View for.
	 */
	public enum WidgetType {
		AUDIO, VIDEO
	}

	/**
	 * Matches one attribute: a name of word characters, colons or dashes, then an optional value
	 * in double quotes (group 2), single quotes (group 3) or bare (group 4). A name alone, like
	 * "controls", matches with all three groups null.
	 */
	private static final Pattern ATTRIBUTE = Pattern
			.compile("([\\w:-]+)\\s*(?:=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+)))?");

	private static final HashMap<String, String> ENTITIES = new HashMap<String, String>();
	static {
		ENTITIES.put("nbsp", "\u00a0");
		ENTITIES.put("amp", "&");
		ENTITIES.put("lt", "<");
		ENTITIES.put("gt", ">");
		ENTITIES.put("quot", "\"");
		ENTITIES.put("apos", "'");
		ENTITIES.put("ldquo", "\u201c");
		ENTITIES.put("rdquo", "\u201d");
		ENTITIES.put("lsquo", "\u2018");
		ENTITIES.put("rsquo", "\u2019");
		ENTITIES.put("mdash", "\u2014");
		ENTITIES.put("hellip", "\u2026");
		ENTITIES.put("middot", "\u00b7");
	}

	private String mSource;
	private EngineHelper mHelper;
	private SpannableStringBuilder mSpannableStringBuilder;
	/**
	 * Stack of elements opened but not yet closed, innermost last; convert closes whatever is left
	 * in it at the end.
	 */
	private ArrayList<Element> mOpenElements = new ArrayList<Element>();

	/**
	 * helper may be null: images and widgets are then left out.
	 */
	public CynerelHtmlToSpannedConverter(String source, EngineHelper helper) {
		mSource = source;
		mHelper = helper;
		mSpannableStringBuilder = new SpannableStringBuilder();
	}

	public Spanned convert() {
		String src = mSource;
		int len = src.length();
		int i = 0;
		while (i < len) {
			char c = src.charAt(i);
			// A space stands in past the end, so a lone '<' at the very end stays text.
			char next = i + 1 < len ? src.charAt(i + 1) : ' ';
			// Only '<' followed by a letter, '/' or '!' opens a tag, so text such as "a < b" or
			// "<3" stays literal.
			if (c == '<' && (Character.isLetter(next) || next == '/' || next == '!')) {
				if (src.startsWith("<!--", i)) {
					int end = src.indexOf("-->", i + 4);
					// A comment with no "-->" swallows the rest of the source.
					i = end < 0 ? len : end + 3;
					continue;
				}
				int end = src.indexOf('>', i);
				if (end < 0) {
					// 截断在标签中间，丢掉剩下的部分
					break;
				}
				// For <p class="x"> handleTag receives p class="x", with the brackets removed and
				// surrounding spaces trimmed.
				handleTag(src.substring(i + 1, end).trim());
				i = end + 1;
			} else if (c == '&') {
				int semi = src.indexOf(';', i);
				// The name must be nonempty and its ';' at most 10 characters past the '&'.
				// "&amp;" decodes; "& b" or an unknown "&foo;" appends a literal '&' and rescans
				// the rest as text.
				String text = semi > i + 1 && semi - i <= 10 ? decodeEntity(src.substring(i + 1, semi)) : null;
				if (text != null) {
					mSpannableStringBuilder.append(text);
					i = semi + 1;
				} else {
					mSpannableStringBuilder.append('&');
					i++;
				}
			} else {
				appendChar(c);
				i++;
			}
		}
		// Elements still open at the end are closed innermost first, so their spans run to the end
		// of the text.
		while (!mOpenElements.isEmpty()) {
			endElement(mOpenElements.remove(mOpenElements.size() - 1));
		}
		// 去掉末尾的空行
		int end = mSpannableStringBuilder.length();
		// Strips any mix of trailing newlines and spaces left by block closings, so the text ends
		// on its last visible character.
		while (end > 0 && (mSpannableStringBuilder.charAt(end - 1) == '\n' || mSpannableStringBuilder.charAt(end - 1) == ' ')) {
			end--;
		}
		mSpannableStringBuilder.delete(end, mSpannableStringBuilder.length());
		return mSpannableStringBuilder;
	}

	/**
	 * White space collapses to one space, as in HTML; line breaks come from br and block tags.
	 */
	private void appendChar(char c) {
		if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
			int len = mSpannableStringBuilder.length();
			// Skipped at the start and right after a space or newline: "a \n  b" becomes "a b",
			// and text after a block break does not begin with a space.
			if (len == 0 || mSpannableStringBuilder.charAt(len - 1) == ' '
					|| mSpannableStringBuilder.charAt(len - 1) == '\n') {
				return;
			}
			mSpannableStringBuilder.append(' ');
		} else {
			mSpannableStringBuilder.append(c);
		}
	}

	private static String decodeEntity(String name) {
		try {
			if (name.startsWith("#x") || name.startsWith("#X")) {
				// Hex form "#x41" and decimal form "#65" both give "A".
				return new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
			}
			if (name.startsWith("#")) {
				return new String(Character.toChars(Integer.parseInt(name.substring(1))));
			}
		} catch (IllegalArgumentException e) {
			// Bad digits and code points outside Unicode both land here, which makes the '&'
			// literal.
			return null;
		}
		// Named lookups ignore case, so "&AMP;" decodes like "&amp;"; an unknown name gives null.
		return ENTITIES.get(name.toLowerCase(Locale.US));
	}

	private void handleTag(String s) {
		boolean isEnd = s.startsWith("/");
		if (isEnd) {
			s = s.substring(1);
		}
		// For "br/" or "img src=x /" the trailing slash marks the tag as self-closed; the name
		// scan below stops at the first white space.
		boolean selfClosed = s.endsWith("/");
		if (selfClosed) {
			s = s.substring(0, s.length() - 1);
		}
		int n = 0;
		while (n < s.length() && !Character.isWhitespace(s.charAt(n))) {
			n++;
		}
		String tag = s.substring(0, n).toLowerCase(Locale.US);
		// Declarations such as "!DOCTYPE html" and empty end tags such as "</>" are ignored.
		if (tag.length() == 0 || tag.startsWith("!")) {
			return;
		}
		if (isEnd) {
			endTag(tag);
			return;
		}
		HashMap<String, String> attrs = new HashMap<String, String>();
		Matcher m = ATTRIBUTE.matcher(s.substring(n));
		while (m.find()) {
			// Quoted values are kept without their quotes, a bare attribute stores the empty
			// string, and a later duplicate overwrites an earlier one.
			String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
			attrs.put(m.group(1).toLowerCase(Locale.US), value == null ? "" : value);
		}
		// br, img, audio and video never go on the stack, so endTag finds no match for their end
		// tags and ignores them.
		if (tag.equals("br")) {
			removeTrailingSpace();
			mSpannableStringBuilder.append('\n');
		} else if (tag.equals("img")) {
			startImg(attrs.get("src"));
		} else if (tag.equals("audio")) {
			startWidget(WidgetType.AUDIO, attrs.get("src"));
		} else if (tag.equals("video")) {
			startWidget(WidgetType.VIDEO, attrs.get("src"));
		} else {
			// At a block start the trailing space is dropped and the line breaks before the
			// content are padded; endElement ensures the same count again after it.
			if (newLines(tag) > 0) {
				removeTrailingSpace();
				ensureLines(newLines(tag));
			}
			// The style is resolved now, at the open tag, and the element records where its
			// content begins.
			Element element = new Element(tag, attrs.get("href"), getStyle(tag, attrs.get("class")),
					mSpannableStringBuilder.length());
			if (selfClosed) {
				// A self-closed tag like "<p/>" starts and ends at the same offset, so it adds
				// only its line breaks.
				endElement(element);
			} else {
				mOpenElements.add(element);
			}
		}
	}

	/**
	 * Closes the last open element of this tag and every element opened inside it; an end tag
	 * with no open element is ignored.
	 */
	private void endTag(String tag) {
		int index = mOpenElements.size() - 1;
		// Searches from the innermost element outward, so "<b><i>x</b>" closes i as well as b.
		while (index >= 0 && !mOpenElements.get(index).tag.equals(tag)) {
			index--;
		}
		if (index < 0) {
			return;
		}
		while (mOpenElements.size() > index) {
			endElement(mOpenElements.remove(mOpenElements.size() - 1));
		}
	}

	private void endElement(Element element) {
		if (newLines(element.tag) > 0) {
			removeTrailingSpace();
		}
		int end = mSpannableStringBuilder.length();
		// An empty element gets no spans but still adds its line breaks.
		if (end > element.start) {
			if (element.tag.equals("a")) {
				// href is null when the anchor has no href attribute.
				setSpan(new ContentSpan(element.href), element.start, end);
			} else if (element.tag.equals("sub")) {
				setSpan(new SubscriptSpan(), element.start, end);
			} else if (element.tag.equals("sup")) {
				setSpan(new SuperscriptSpan(), element.start, end);
			}
			setStyleSpans(element.style, element.start, end);
		}
		ensureLines(newLines(element.tag));
	}

	/**
	 * Paragraphs and headings stand apart by an empty line, div and quote blocks start on a line
	 * of their own, the rest runs inline.
	 */
	private static int newLines(String tag) {
		// Any "h" followed by one digit counts as a heading.
		if (tag.equals("p") || (tag.length() == 2 && tag.charAt(0) == 'h' && Character.isDigit(tag.charAt(1)))) {
			return 2;
		}
		if (tag.equals("div") || tag.equals("quote") || tag.equals("blockquote")) {
			return 1;
		}
		return 0;
	}

	private void ensureLines(int count) {
		int len = mSpannableStringBuilder.length();
		// Nothing is added to empty output, so a leading p or div gives no blank lines.
		if (len == 0) {
			return;
		}
		int have = 0;
		// Counts existing trailing newlines, up to count: with "a\n" and count 2, one more newline
		// is appended, giving "a\n\n".
		while (have < count && have < len && mSpannableStringBuilder.charAt(len - 1 - have) == '\n') {
			have++;
		}
		for (; have < count; have++) {
			mSpannableStringBuilder.append('\n');
		}
	}

	private void removeTrailingSpace() {
		int len = mSpannableStringBuilder.length();
		if (len > 0 && mSpannableStringBuilder.charAt(len - 1) == ' ') {
			mSpannableStringBuilder.delete(len - 1, len);
		}
	}

	/**
	 * An image comes from the EngineHelper (an Html.ImageGetter); it stands on a line of its own.
	 */
	private void startImg(String src) {
		// With no helper, no src, or no drawable from the helper, the image is dropped and nothing
		// is appended.
		if (mHelper == null || src == null) {
			return;
		}
		Drawable d = mHelper.getDrawable(src);
		if (d == null) {
			return;
		}
		ensureLines(1);
		int start = mSpannableStringBuilder.length();
		// The object replacement character is the one character the ImageSpan draws over; src is
		// kept as the span's source.
		mSpannableStringBuilder.append('\uFFFC');
		setSpan(new ImageSpan(d, src), start, start + 1);
		setSpan(new UnBreakSpan(), start, start + 1);
		// Only the style stored for the img tag applies here; classes on the image are not read.
		setStyleSpans(getStyle("img", null), start, start + 1);
		ensureLines(1);
	}

	/**
	 * A widget View from the EngineHelper, held by a PlaceholderSpan that keeps a landscape image's
	 * room in the text.
	 */
	private void startWidget(WidgetType type, String src) {
		if (mHelper == null) {
			return;
		}
		View child = mHelper.WidgetCallBack(type, src);
		if (child == null) {
			return;
		}
		Drawable d = new ColorDrawable(Color.TRANSPARENT);
		// The transparent drawable reserves a box of the landscape image size in the layout.
		d.setBounds(0, 0, AppCynerel.landscapeImageWidth, AppCynerel.landscapeImageHeight);
		ensureLines(1);
		int start = mSpannableStringBuilder.length();
		mSpannableStringBuilder.append('\uFFFC');
		// Height is passed before width here.
		setSpan(new PlaceholderSpan(d, child, AppCynerel.landscapeImageHeight, AppCynerel.landscapeImageWidth),
				start, start + 1);
		setSpan(new UnBreakSpan(), start, start + 1);
		ensureLines(1);
	}

	/**
	 * The tag's style, then each class's style over it; a class with no stored style is asked of
	 * the EngineHelper.
	 */
	private JSONObject getStyle(String tag, String classes) {
		JSONObject style = new JSONObject();
		// Tag styles are stored under the bare tag name, class styles under "." plus the class
		// name.
		putStyle(style, XingYunLocalSP.getClassMapping(AppCynerel.context, tag));
		if (classes != null) {
			// Classes apply in written order, and later keys overwrite earlier ones: a tag
			// {"color":"#333"} followed by a class {"color":"#f00"} ends up red.
			for (String cls : classes.trim().split("\\s+")) {
				if (cls.length() == 0) {
					continue;
				}
				String clsStyle = XingYunLocalSP.getClassMapping(AppCynerel.context, "." + cls);
				if (TextUtils.isEmpty(clsStyle) && mHelper != null) {
					// Consulted only when the store has nothing for the class; its answer is
					// merged like a stored style.
					clsStyle = mHelper.getStyleByClass(cls);
				}
				putStyle(style, clsStyle);
			}
		}
		return style;
	}

	private static void putStyle(JSONObject style, String json) {
		if (TextUtils.isEmpty(json)) {
			return;
		}
		try {
			JSONObject more = new JSONObject(json);
			Iterator<?> keys = more.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				// Each top-level key replaces the same key already present; nested values are
				// replaced whole, not merged.
				style.put(key, more.get(key));
			}
		} catch (JSONException e) {
			// 样式写错了就不用它
		}
	}

	/**
	 * color, background-color, font-size, font-weight, font-style, text-align and padding
	 * ([top, right, bottom, left]; left as a leading margin, top and bottom in a
	 * PaddingVerticalSpan).
	 */
	private void setStyleSpans(JSONObject style, int start, int end) {
		String color = style.optString("color");
		if (color.length() > 0) {
			setSpan(new ForegroundColorSpan(Color.parseColor(color)), start, end);
		}
		String background = style.optString("background-color");
		if (background.length() > 0) {
			setSpan(new BackgroundColorSpan(Color.parseColor(background)), start, end);
		}
		// font-size is relative to the surrounding text: 1.5 gives a RelativeSizeSpan of 1.5, and
		// the default 1 adds no span.
		double size = style.optDouble("font-size", 1);
		if (size != 1) {
			setSpan(new RelativeSizeSpan((float) size), start, end);
		}
		if ("bold".equals(style.optString("font-weight"))) {
			setSpan(new StyleSpan(Typeface.BOLD), start, end);
		}
		if ("italic".equals(style.optString("font-style"))) {
			setSpan(new StyleSpan(Typeface.ITALIC), start, end);
		}
		if ("center".equals(style.optString("text-align"))) {
			setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), start, end);
		}
		JSONArray padding = style.optJSONArray("padding");
		if (padding != null && padding.length() == 4) {
			// Padding is in units of the base font size: [0.5, 0, 1, 2] with fontSize 32 gives top
			// 16, bottom 32 and left 64 pixels. Casting truncates, so 0.3 gives 9, and the right
			// value is not read.
			int top = (int) (padding.optDouble(0) * AppCynerel.fontSize);
			int bottom = (int) (padding.optDouble(2) * AppCynerel.fontSize);
			int left = (int) (padding.optDouble(3) * AppCynerel.fontSize);
			if (top != 0 || bottom != 0) {
				setSpan(new PaddingVerticalSpan(top, bottom), start, end);
			}
			if (left != 0) {
				setSpan(new LeadingMarginSpan.Standard(left), start, end);
			}
		}
	}

	private void setSpan(Object span, int start, int end) {
		// Every span is exclusive at both ends, so text appended right after an element does not
		// pick up its spans.
		mSpannableStringBuilder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * An open tag waiting for its end: its name, the link target for anchors, its resolved style
	 * and the offset where its content begins.
	 */
	private static class Element {
		String tag;
		String href;
		JSONObject style;
		int start;

		Element(String tag, String href, JSONObject style, int start) {
			this.tag = tag;
			this.href = href;
			this.style = style;
			this.start = start;
		}
	}

}

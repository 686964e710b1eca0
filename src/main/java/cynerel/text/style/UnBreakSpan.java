/*
 * An empty ParagraphStyle implementation with no fields or methods of its own.
 */
package cynerel.text.style;

import android.text.style.ParagraphStyle;

public class UnBreakSpan implements ParagraphStyle{}

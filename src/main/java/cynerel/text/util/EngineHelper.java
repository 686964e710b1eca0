/*
 * Declares the callbacks an HTML-to-Spanned conversion uses for class styles, drawable resources,
 * widget views and, through Html.ImageGetter, images.
 */
package cynerel.text.util;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;

import cynerel.text.CynerelHtmlToSpannedConverter;

public interface EngineHelper extends Html.ImageGetter {
	
	String getStyleByClass(String cls);
	
	Drawable getDrawableResource(int id);
	
	View WidgetCallBack(CynerelHtmlToSpannedConverter.WidgetType type,String src);

}

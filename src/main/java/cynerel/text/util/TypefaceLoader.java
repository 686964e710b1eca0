/*
 * Loads two typefaces from app assets into a map keyed by font family name, held by a lazily
 * created singleton.
 */
package cynerel.text.util;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import java.util.HashMap;

public class TypefaceLoader {
	
	private HashMap<String,Typeface> mTypefaceCache = new HashMap<String, Typeface>();

	private static TypefaceLoader instance = null;
	
	private TypefaceLoader(Context context) {

		// At SDK level 8 or below nothing is loaded, so the map stays empty.
		if(Integer.valueOf(Build.VERSION.SDK)>8){
		Typeface FZLTHei = Typeface.createFromAsset(context.getAssets(),
				"fonts/FZLanTingHeiS.ttf");
		Typeface FZKai = Typeface.createFromAsset(context.getAssets(),
				"fonts/FZKai.TTF");
		
		mTypefaceCache.put("方正兰亭黑", FZLTHei);
		mTypefaceCache.put("楷体", FZKai);
		}
	}
	
	public HashMap<String, Typeface> getTypefaceCache() {
		return mTypefaceCache;
	}

	public static TypefaceLoader getInstance(Context context){
		// Only the first call's Context builds the instance, and later calls ignore their
		// argument.
		if(instance==null)
			instance = new TypefaceLoader(context);
		return instance;
	}
	
}

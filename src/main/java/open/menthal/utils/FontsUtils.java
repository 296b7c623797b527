/*
 * Lazily loads four typefaces from the app's assets and caches each in a static field. Later calls
 * return the same Typeface object without reading the asset again.
 */
package open.menthal.utils;

import android.content.Context;
import android.graphics.Typeface;

public class FontsUtils {

    private static Typeface lato_thin, lato_reg,lato_light, lato_symbol;

    /**
     * The context is used only on the first call; once the font is cached, later contexts are
     * ignored.
     */
    public static Typeface LATO_THIN(Context context) {
        if (lato_thin == null) {
            lato_thin = Typeface.createFromAsset(context.getAssets(), "fonts/latohai.ttf");
        }
        return lato_thin;
    }

    public static Typeface LATO_LIGHT(Context context) {
        if (lato_light == null) {
            lato_light = Typeface.createFromAsset(context.getAssets(), "fonts/latolig.ttf");
        }
        return lato_light;
    }

    public static Typeface LATO_REGULAR(Context context) {
        if (lato_reg == null) {
            lato_reg = Typeface.createFromAsset(context.getAssets(), "fonts/latoreg.ttf");
        }
        return lato_reg;
    }


    /**
     * This one loads an OpenType file, while the other three load TrueType files.
     */
    public static Typeface SYMBOL_FONT(Context context) {
        if (lato_symbol == null) {
            lato_symbol = Typeface.createFromAsset(context.getAssets(), "fonts/symbolfont.otf");
        }
        return lato_symbol;
    }

}

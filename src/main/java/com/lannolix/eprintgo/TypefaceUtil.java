package com.lannolix.eprintgo;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

public class TypefaceUtil {

    /**
     * Sets a new font for the application by overriding the default font
     * @param context The application context
     * @param defaultFontNameToOverride The default font name to override
     * @param customFontFileNameInAssets The new font file name in the assets directory
     */
    public static void overrideFont(Context context, String defaultFontNameToOverride, String customFontFileNameInAssets) {
        try {
            final Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets);

            final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
            defaultFontTypefaceField.setAccessible(true);
            defaultFontTypefaceField.set(null, customFontTypeface);
        } catch (IllegalAccessException e) {
            Log.e("TypefaceUtil", "IllegalAccessException: Can not set " + "custom font " + customFontFileNameInAssets + " instead of " + defaultFontNameToOverride);
        } catch (NoSuchFieldException e) {
            Log.e("TypefaceUtil", "NoSuchFieldException Can not set " + "custom font " + customFontFileNameInAssets + " instead of " + defaultFontNameToOverride);
        }
    }
}

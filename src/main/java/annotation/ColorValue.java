/*
 * Holds a CSS-style colour string and its parsed ARGB int. setValue lowercases the text and parses
 * "#rgb", "#rrggbb" or "rgba(r, g, b, a)" forms, and any other text leaves color unchanged, which
 * is opaque red by default.
 */
package annotation;

import android.graphics.Color;

import java.io.Serializable;

public class ColorValue implements Serializable {
    public String value = "";
    public int color = 0xffff0000;

    public ColorValue() {

    }

    private void parseValue() {
        if(this.value.startsWith("#"))
            parseHex();
        else if(this.value.startsWith("rgba"))
            parseRgba();
    }

    private void parseHex() {
        String tmpStr = this.value;

        if(this.value.length() == 4) {
            String strhr = this.value.substring(1, 2);
            String strhg = this.value.substring(2, 3);
            String strhb = this.value.substring(3, 4);

            // The short form doubles each digit, so "#abc" becomes "#aabbcc" before
            // Color.parseColor.
            tmpStr = "#" + strhr + strhr + strhg + strhg + strhb + strhb;
        }

        this.color = Color.parseColor(tmpStr);
    }

    private void parseRgba() {
        String[] rgbArr;
        // Drops the "rgba(" prefix and the closing parenthesis, and alpha 0.5 later becomes
        // (int)127.5 = 127.
        String tmpStr = this.value.substring(5);

        tmpStr = tmpStr.substring(0, tmpStr.length() - 1);
        rgbArr = tmpStr.split(",");

        int r = Integer.parseInt(rgbArr[0].trim());
        int g = Integer.parseInt(rgbArr[1].trim());
        int b = Integer.parseInt(rgbArr[2].trim());
        float a = Float.parseFloat(rgbArr[3].trim());
        int alpha = (int)(a * 255);

        this.color = Color.argb(alpha, r, g, b);
    }

    public void setValue(String strValue) {
        this.value = strValue.toLowerCase();
        parseValue();
    }
}

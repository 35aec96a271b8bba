/*
 * Serializable page description in which width and height are numeric strings parsed as floats.
 */
package app.pdf.tile;

import java.io.Serializable;

public class PageInfo implements Serializable {
    public String type;
    public String name;
    public String width;
    public String height;

    public PageInfo() {}
}

/*
 * Drawing modes, each selecting stroke colour and width in the annotation classes.
 */
package annotation;

public enum DrawTool {
    NONE,
    PENCIL,
    TEXT,
    HIGHLIGHT,
    SELECT,
    DEBUG
}

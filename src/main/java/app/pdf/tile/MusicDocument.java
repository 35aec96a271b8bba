package app.pdf.tile;

import annotation.PageAnnotations;

import java.util.ArrayList;

/**
 * One selected part of the open score: its pages, its reflow id and the annotations of each page.
 */
public class MusicDocument {
    public ArrayList<PageInfo> pages = new ArrayList<>();
    public String reflowId;
    public ArrayList<PageAnnotations> annotations = new ArrayList<>();
}

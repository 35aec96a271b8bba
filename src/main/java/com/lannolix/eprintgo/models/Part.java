/*
 * Serializable record of one part. It holds string ids, name, count and price; score and reflow
 * references; the raw source PDF bytes; its pages; selection state and print count; and per-page
 * crop info and annotations.
 */
package com.lannolix.eprintgo.models;

import annotation.PageAnnotations;
import app.pdf.tile.PageInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class Part implements Serializable {
    public String partID;
    public String partTransid;
    public String partName;
    public String partCount;
    public String partPrice;
    public String partPubid;
    public String scoreUrl;
    public String reflowId;
    public byte[] sourcePdf;
    public ArrayList<Page> pages = new ArrayList<>();
    public boolean isSelected;
    public int printsOrdered;
    public ArrayList<PageInfo> cropInfos = new ArrayList<>();
    public ArrayList<PageAnnotations> annotationObjects = new ArrayList<>();
}

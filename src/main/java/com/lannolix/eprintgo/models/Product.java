/*
 * Serializable product that holds its parts in order. initializeParts appends to the list rather
 * than replacing it, so two calls leave 200 parts.
 */
package com.lannolix.eprintgo.models;

import java.io.Serializable;
import java.util.ArrayList;

public class Product implements Serializable {

    public ArrayList<Part> partList = new ArrayList<>();
    private static final int MAX_PARTS = 100;

    /**
     * Fills the part list with 100 empty parts.
     */
    public void initializeParts() {
        for (int i = 0; i < MAX_PARTS; i++) {
            partList.add(new Part());
        }
    }
}

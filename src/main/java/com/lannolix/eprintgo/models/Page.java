/*
 * Serializable record of a page: a download URL and three further string fields.
 */
package com.lannolix.eprintgo.models;

import java.io.Serializable;

public class Page implements Serializable {
    public String downloadUrl;
    public String portrait;
    public String landscape;
    public String contents;
}

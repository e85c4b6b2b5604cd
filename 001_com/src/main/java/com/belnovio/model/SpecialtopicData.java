/*
 * Holds a display name, an image bitmap and a URL for one entry, each read and written through a
 * plain getter and setter with no checks.
 */
package com.belnovio.model;

import android.graphics.Bitmap;

public class SpecialtopicData {
    private String appname;
    private Bitmap appimg;
    private String appurl;

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public Bitmap getAppimg() {
        return appimg;
    }

    public void setAppimg(Bitmap appimg) {
        this.appimg = appimg;
    }

    public String getAppurl() {
        return appurl;
    }

    public void setAppurl(String appurl) {
        this.appurl = appurl;
    }

}

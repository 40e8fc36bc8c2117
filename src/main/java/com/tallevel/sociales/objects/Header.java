/*
 * Plain holder for the header fields of a front page, all strings with getters and setters. It
 * implements Serializable, so it can be written to a Bundle or Intent as a serializable value.
 */
package com.tallevel.sociales.objects;

import java.io.Serializable;

/**
 * Header of a front page (name, description, background and logo images, canonical URL, style).
 */
public class Header implements Serializable {
    private String name;
    private String description;
    private String bkgUrl;
    private String logoUrl;
    private String urlCanonica;
    private String style;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBkgUrl() {
        return bkgUrl;
    }

    public void setBkgUrl(String bkgUrl) {
        this.bkgUrl = bkgUrl;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getUrlCanonica() {
        return urlCanonica;
    }

    public void setUrlCanonica(String urlCanonica) {
        this.urlCanonica = urlCanonica;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }
}

/*
 * Holds the metadata of one gallery picture. Its setters return this, so calls can be chained.
 * Every string field starts as "", and most setters ignore null or empty input, so the previous
 * value stays. Author and text are turned from HTML into plain text. Picture URLs that do not
 * start with "http" are resolved through BaseClass.buildBaseUrl.
 */
package de.pelsavia.framework.module.gallery.utils;

import android.text.Html;

import de.pelsavia.framework.utility.BaseClass;

public class ContainerData {
    private int id;
    private String captureDate = "";
    private String author = "";
    private String text = "";
    private String pictureUrl = "";
    private String extPixel = "";
    private String fcmsPixelUrl = "";

    public int getId() {
        return id;
    }

    public ContainerData setId(int id) {
        this.id = id;
        return this;
    }

    public String getCaptureDate() {
        return captureDate;
    }

    public ContainerData setCaptureDate(String captureDate) {
        if (captureDate != null && !captureDate.isEmpty()) {
            this.captureDate = captureDate;
        }
        return this;
    }

    public String getAuthor() {
        return author;
    }

    public ContainerData setAuthor(String author) {
        if (author != null && !author.isEmpty()) {
            // Html.fromHtml decodes markup and entities, so "A &amp; B" is stored as "A & B".
            this.author = Html.fromHtml(author).toString();
        }
        return this;
    }

    public String getText() {
        return text;
    }

    public ContainerData setText(String text) {
        if (text != null && !text.isEmpty()) {
            this.text = Html.fromHtml(text).toString();
        }
        return this;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public ContainerData setPictureUrl(String pictureUrl) {
        // Only null is skipped here. An empty string does not start with "http", so it still goes
        // through buildBaseUrl.
        if (pictureUrl != null) {
            if (pictureUrl.startsWith("http")) {
                this.pictureUrl = pictureUrl;
            } else {
                this.pictureUrl = BaseClass.getInstance().buildBaseUrl(pictureUrl);
            }
        }
        return this;
    }

    public String getExtPixel() {
        return extPixel;
    }

    public ContainerData setExtPixel(String extPixel) {
        if (extPixel != null && !extPixel.isEmpty()) {
            this.extPixel = extPixel;
        }
        return this;
    }

    public String getFcmsPixelUrl() {
        return fcmsPixelUrl;
    }

    public ContainerData setFcmsPixelUrl(String fcmsPixelUrl) {
        if (fcmsPixelUrl != null && !fcmsPixelUrl.isEmpty()) {
            this.fcmsPixelUrl = fcmsPixelUrl;
        }
        return this;
    }

}

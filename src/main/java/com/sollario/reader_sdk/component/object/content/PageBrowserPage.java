/*
 * One item of a page/edition browser carousel, built from a page or edition: id, names, date,
 * image url, number, a meta value (e.g. a section) and sub items (e.g. an edition's pullouts).
 */
package com.sollario.reader_sdk.component.object.content;

import java.util.ArrayList;

/**
 * Plain mutable holder: each field has a getter and a setter that read or store it directly, with
 * no checks or derived values, so a new instance holds null in every object field and false in
 * encrypted until set. The number is a boxed Integer, so it stays null when unset, and unboxing it
 * to int would then throw a NullPointerException. Sub items nest the same type, one level per
 * list, and getSubPages returns the stored list itself, so adding to it changes this item's
 * children.
 */
public class PageBrowserPage {
    private String id;
    private String name;
    private String displayName;
    private String date;
    private String url;
    private String meta;
    private Integer number;
    private boolean encrypted;
    private ArrayList<PageBrowserPage> subPages;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public ArrayList<PageBrowserPage> getSubPages() {
        return subPages;
    }

    public void setSubPages(ArrayList<PageBrowserPage> subPages) {
        this.subPages = subPages;
    }
}

package com.melrero.android.collavo.ui.filter;

import io.realm.RealmObject;

/**
 * One filter of a pack. lut is the offset of its colour lookup table among the LUT drawables, or
 * -1 for none.
 */
public class Filter extends RealmObject {
    private String name;
    private int order;
    private int lut;
    private String category;

    /**
     * Realm needs this no-arg constructor to build managed instances.
     */
    public Filter() {
    }

    public Filter(String name, int order, int lut, String category) {
        this.name = name;
        this.order = order;
        this.lut = lut;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLut() {
        return lut;
    }

    public void setLut(int lut) {
        this.lut = lut;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}

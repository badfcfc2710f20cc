/*
 * Gson model of a content category, with `sort_order` mapped to `sortOrder`. The public fields are
 * read directly, e.g. `ChipAdapter` reads `name`. The empty constructor serves deserialization,
 * and the full one builds categories in code.
 */
package com.beltalor.runvio.data.model;

import com.google.gson.annotations.SerializedName;

public class Category {

    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    @SerializedName("icon")
    public String icon;

    @SerializedName("sort_order")
    public int sortOrder;

    public Category() {
    }

    public Category(int id, String name, String icon, int sortOrder) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.sortOrder = sortOrder;
    }
}

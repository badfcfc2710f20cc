package com.beltalor.runvio.data.model;

/**
 * Gson model of a paid pack whose snake_case fields match the JSON keys directly, while the
 * getters expose camelCase names. The pack's length is the pair of duration value and duration
 * type, and `price` keeps the number exactly as parsed into a double.
 */
public class PaidPackItem {

    private int id;
    private String name;
    private String description;
    private double price;
    private int duration_value;
    private String duration_type;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public double getPrice() {
        return price;
    }

    public int getDurationValue() {
        return duration_value;
    }

    public String getDurationType() {
        return duration_type;
    }
}

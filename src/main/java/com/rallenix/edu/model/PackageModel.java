/*
 * Describes one package a center offers (name, description, price, color, image and key) as a
 * mutable bean with no logic of its own.
 */
package com.rallenix.edu.model;

/**
 * One package on offer, center/{c}/packages/offers/{key}: price in INR, color as six hex digits without #.
 */
public class PackageModel {

    private String name;
    private String description;
    /**
     * Whole rupees in an int, so a price with a fractional part cannot be held.
     */
    private int price;
    /**
     * Six hex digits with no leading #, so code that needs a full color string has to add the #
     * itself.
     */
    private String color;
    private String image;
    private String key;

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

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setKey(String key) {
        this.key = key;
    }
}

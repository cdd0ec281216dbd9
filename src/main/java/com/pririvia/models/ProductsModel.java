/*
 * Gson fills each field from the product JSON by name; product_type is a nested object parsed into
 * ProductTypeModel.
 */
package com.pririvia.models;

/**
 * A product that FIMOs can be spent on.
 */
public class ProductsModel {
    private int id;
    private String title;
    private String description;
    private int price;
    private String image;
    /**
     * Null when the JSON has no product_type, so its name cannot be read without a check.
     */
    private ProductTypeModel product_type;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getPrice() {
        return price;
    }

    public String getImage() {
        return image;
    }

    public ProductTypeModel getProduct_type() {
        return product_type;
    }
}

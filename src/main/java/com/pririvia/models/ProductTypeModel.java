package com.pririvia.models;

/**
 * The kind of a product.
 */
public class ProductTypeModel {
    private String name;

    public String getName() {
        return name;
    }
}

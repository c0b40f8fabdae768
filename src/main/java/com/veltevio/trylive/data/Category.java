/*
 * Holds one category row in memory: an id that stays null until the DAO writes back the generated
 * key, and a name that may be null.
 */
package com.veltevio.trylive.data;

/**
 * Entity mapped to table CATEGORY, linked to products through PRODUCT_CATEGORY.
 */
class Category {

    private Long id;
    private String name;

    public Category() {
    }

    public Category(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}

/*
 * Holds one TAG row. TagDao builds it with the three-argument constructor when reading and reads
 * its getters when binding. A null id marks a tag that is not stored yet, and TagDao sets the id
 * after insert.
 */
package com.veltevio.trylive.data;

/**
 * Entity mapped to table TAG: a name/value pair linked to products through PRODUCT_TAG.
 */
class Tag {

    private Long id;
    private String name;
    private String value;

    public Tag() {
    }

    public Tag(Long id, String name, String value) {
        this.id = id;
        this.name = name;
        this.value = value;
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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}

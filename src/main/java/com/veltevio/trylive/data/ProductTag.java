package com.veltevio.trylive.data;

/**
 * Link row joining one Product to one Tag (table PRODUCT_TAG).
 */
class ProductTag {

    /**
     * Stays null until the row is inserted. ProductTagDao then sets it from the new row id.
     */
    private Long id;
    private Long productId;
    private Long tagId;

    public ProductTag() {
    }

    public ProductTag(Long id, Long productId, Long tagId) {
        this.id = id;
        this.productId = productId;
        this.tagId = tagId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getProductId() {
        return productId;
    }

    public void setProductId(Long productId) {
        this.productId = productId;
    }

    public Long getTagId() {
        return tagId;
    }

    public void setTagId(Long tagId) {
        this.tagId = tagId;
    }

    /** Sets the foreign key from the product's id, so the product must be stored first. */
    public void setProduct(Product product) {
        // Passing null clears productId. The product object itself is not kept, only its id.
        productId = product == null ? null : product.getId();
    }

    /** Sets the foreign key from the tag's id, so the tag must be stored first. */
    public void setTag(Tag tag) {
        tagId = tag == null ? null : tag.getId();
    }

}

package com.veltevio.trylive.data;

/**
 * Link row joining one Product to one Category (table PRODUCT_CATEGORY).
 */
class ProductCategory {

    private Long id;
    /**
     * These are plain keys; nothing in the table prevents two rows from linking the same product
     * and category.
     */
    private Long productId;
    private Long categoryId;

    public ProductCategory() {
    }

    /**
     * Argument order is the column order ProductCategoryDao.readEntity reads.
     */
    public ProductCategory(Long id, Long productId, Long categoryId) {
        this.id = id;
        this.productId = productId;
        this.categoryId = categoryId;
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

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    /** Sets the foreign key from the product's id, so the product must be stored first. */
    public void setProduct(Product product) {
        productId = product == null ? null : product.getId();
    }

    /** Sets the foreign key from the category's id, so the category must be stored first. */
    public void setCategory(Category category) {
        categoryId = category == null ? null : category.getId();
    }

}

package com.veltevio.trylive.data;

/**
 * Entity mapped to table CLIENT_DATA: a name/value pair owned by one product (PRODUCT_ID).
 */
class ClientData {

    private Long id;
    private String name;
    private String value;
    /**
     * This is a plain column value, and the table has no constraint tying it to an existing
     * product.
     */
    private Long productId;

    public ClientData() {
    }

    public ClientData(Long id, String name, String value, Long productId) {
        this.id = id;
        this.name = name;
        this.value = value;
        this.productId = productId;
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

    public Long getProductId() {
        return productId;
    }

    public void setProductId(Long productId) {
        this.productId = productId;
    }

    /** Sets the foreign key from the product's id (null clears it). */
    public void setProduct(Product product) {
        // A product not yet inserted has a null id, so the link stays empty until that product is
        // stored.
        productId = product == null ? null : product.getId();
    }

}

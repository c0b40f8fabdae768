/*
 * Join-table entity linking one product set to one product by their ids, with lazily loaded to-one
 * access to both sides. Each relation keeps the loaded object next to the key it was loaded for. A
 * getter reloads through the DAO session only when that key differs from the current id, and a
 * relation setter updates object, id and key together. Loading and the delete, update and refresh
 * shortcuts need a session set through __setDaoSession first, and throw DaoException without one.
 */
package com.veltevio.trylive.data;

import de.greenrobot.dao.DaoException;

class ProductSetProduct {

    private Long id;
    private Long productSetId;
    private Long productId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ProductSetProductDao myDao;

    /**
     * Cached target of the product-set relation, valid only while productSet__resolvedKey equals
     * productSetId.
     */
    private ProductSet productSet;
    /**
     * Id the cached productSet was loaded for; null means nothing has been resolved yet.
     */
    private Long productSet__resolvedKey;

    private Product product;
    private Long product__resolvedKey;

    public ProductSetProduct() {
    }

    public ProductSetProduct(Long id) {
        this.id = id;
    }

    public ProductSetProduct(Long id, Long productSetId, Long productId) {
        this.id = id;
        this.productSetId = productSetId;
        this.productId = productId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, which makes delete, update and refresh throw.
        myDao = daoSession != null ? daoSession.getProductSetProductDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getProductSetId() {
        return productSetId;
    }

    public void setProductSetId(Long productSetId) {
        this.productSetId = productSetId;
    }

    public Long getProductId() {
        return productId;
    }

    public void setProductId(Long productId) {
        this.productId = productId;
    }

    /** To-one relationship, resolved on first access. */
    public ProductSet getProductSet() {
        // Reloads when nothing is resolved or the id has changed since. For example, if the set
        // was resolved for 3 and then setProductSetId(5) was called, this call loads set 5. A null
        // productSetId leaves the key null, so every such call queries the DAO again.
        if (productSet__resolvedKey == null
                || !productSet__resolvedKey.equals(productSetId)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ProductSetDao targetDao = daoSession.getProductSetDao();
            productSet = targetDao.load(productSetId);
            productSet__resolvedKey = productSetId;
        }
        return productSet;
    }

    public void setProductSet(ProductSet productSet) {
        this.productSet = productSet;
        // Keeping the id and the resolved key equal lets the next getProductSet return this object
        // without a query; passing null clears the id.
        productSetId = productSet == null ? null : productSet.getId();
        productSet__resolvedKey = productSetId;
    }

    /** To-one relationship, resolved on first access. */
    public Product getProduct() {
        // Same reload rule as getProductSet, keyed on productId.
        if (product__resolvedKey == null
                || !product__resolvedKey.equals(productId)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ProductDao targetDao = daoSession.getProductDao();
            product = targetDao.load(productId);
            product__resolvedKey = productId;
        }
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
        productId = product == null ? null : product.getId();
        product__resolvedKey = productId;
    }

    /**
     * Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        // myDao is set only by __setDaoSession with a non-null session.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Convenient call for {@link de.greenrobot.dao.AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

}

package com.veltevio.trylive.data;

import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * Entity mapped to table PRODUCT_SET.
 */
class ProductSet {

    private Long id;
    private String saasId;
    private String name;
    private String description;
    private Long thumbnailId;
    private Long parentId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ProductSetDao myDao;

    /**
     * Thumbnail and parent are cached together with the key they were loaded for. A getter reloads
     * only when that key differs from the current id field.
     */
    private FileRes thumbnail;
    private Long thumbnail__resolvedKey;

    private ProductSet parent;
    private Long parent__resolvedKey;

    private List<ProductSet> children;

    private List<ProductSetProduct> productSetProducts;

    public ProductSet() {
    }

    public ProductSet(Long id) {
        this.id = id;
    }

    public ProductSet(Long id, String saasId, String name, String description, Long thumbnailId, Long parentId) {
        this.id = id;
        this.saasId = saasId;
        this.name = name;
        this.description = description;
        this.thumbnailId = thumbnailId;
        this.parentId = parentId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession newDaoSession) {
        this.daoSession = newDaoSession;
        // A null session also clears myDao, so delete, update and refresh throw afterwards.
        myDao = newDaoSession != null ? newDaoSession.getProductSetDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSaasId() {
        return saasId;
    }

    public void setSaasId(String saasId) {
        this.saasId = saasId;
    }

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

    public Long getThumbnailId() {
        return thumbnailId;
    }

    public void setThumbnailId(Long thumbnailId) {
        this.thumbnailId = thumbnailId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    /** To-one relationship, resolved on first access. */
    public FileRes getThumbnail() {
        // A null resolved key always triggers a load, so with a null thumbnailId every call
        // queries again and returns whatever load returns for null.
        if (thumbnail__resolvedKey == null || !thumbnail__resolvedKey.equals(thumbnailId)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            FileResDao targetDao = daoSession.getFileResDao();
            thumbnail = targetDao.load(thumbnailId);
            thumbnail__resolvedKey = thumbnailId;
        }
        return thumbnail;
    }

    /**
     * Setting the object also sets both the foreign key and the resolved key. The next get returns
     * this instance without a query, even if it was never saved.
     */
    public void setThumbnail(FileRes thumbnail) {
        this.thumbnail = thumbnail;
        // An unsaved FileRes has a null id, so thumbnailId becomes null even though the thumbnail
        // field holds the object.
        thumbnailId = thumbnail == null ? null : thumbnail.getFileResId();
        thumbnail__resolvedKey = thumbnailId;
    }

    /** To-one relationship, resolved on first access. */
    public ProductSet getParent() {
        if (parent__resolvedKey == null || !parent__resolvedKey.equals(parentId)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ProductSetDao targetDao = daoSession.getProductSetDao();
            parent = targetDao.load(parentId);
            parent__resolvedKey = parentId;
        }
        return parent;
    }

    public void setParent(ProductSet parent) {
        this.parent = parent;
        parentId = parent == null ? null : parent.getId();
        parent__resolvedKey = parentId;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public synchronized List<ProductSet> getChildren() {
        // The list is loaded once and cached until resetChildren. Rows changed afterwards in the
        // database do not appear, and edits to the list are not persisted.
        if (children == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ProductSetDao targetDao = daoSession.getProductSetDao();
            // The query uses this entity's id, so a ProductSet that has not been inserted yet,
            // with a null id, has no children to find.
            children = targetDao._queryProductSet_Children(id);
        }
        return children;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetChildren() {
        children = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public synchronized List<ProductSetProduct> getProductSetProducts() {
        if (productSetProducts == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ProductSetProductDao targetDao = daoSession.getProductSetProductDao();
            productSetProducts = targetDao._queryProductSet_ProductSetProducts(id);
        }
        return productSetProducts;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetProductSetProducts() {
        productSetProducts = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Only entities bound to a session through __setDaoSession can delete, update or refresh
        // themselves. A ProductSet made with new must first be inserted or loaded through the DAO.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

}

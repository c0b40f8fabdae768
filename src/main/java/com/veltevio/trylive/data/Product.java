/*
 * Holds one PRODUCT row plus a lazily loaded thumbnail. The fifteen persisted fields follow
 * ProductDao's column order, the same order as the full constructor that ProductDao.readEntity
 * calls. A DaoSession, handed over by ProductDao when it attaches the entity, is used only by
 * getThumbnail; without one, getThumbnail throws whenever it needs to load.
 */
package com.veltevio.trylive.data;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table PRODUCT. LastUpdate holds the date string the parser formats; accessory
 * is stored as 1 or 0.
 */
class Product {

    /**
     * Null until inserted; ProductDao.updateKeyAfterInsert then fills in the generated row id.
     */
    private Long id;
    private String saasId;
    private String reference;
    private String brand;
    private String model;
    private String color;
    private String productType;
    private String description;
    private String lastUpdate;
    private String marketingName;
    private String title;
    private String mediumType;
    private String dfusionManifests;
    /**
     * Boxed so that an unknown value (null, SQL NULL) stays distinct from false.
     */
    private Boolean accessory;
    /**
     * Foreign key into FILE_RES; getThumbnail loads by this value.
     */
    private Long thumbnailId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Cached result of the last load or setThumbnail; valid only while thumbnail__resolvedKey
     * equals thumbnailId.
     */
    private FileRes thumbnail;
    /**
     * Key the cache was filled for; setThumbnailId alone leaves it unequal to thumbnailId, which
     * makes the next getThumbnail reload.
     */
    private Long thumbnail__resolvedKey;

    public Product() {
    }

    public Product(Long id, String saasId, String reference, String brand, String model, String color,
            String productType, String description, String lastUpdate, String marketingName, String title,
            String mediumType, String dfusionManifests, Boolean accessory, Long thumbnailId) {
        this.id = id;
        this.saasId = saasId;
        this.reference = reference;
        this.brand = brand;
        this.model = model;
        this.color = color;
        this.productType = productType;
        this.description = description;
        this.lastUpdate = lastUpdate;
        this.marketingName = marketingName;
        this.title = title;
        this.mediumType = mediumType;
        this.dfusionManifests = dfusionManifests;
        this.accessory = accessory;
        this.thumbnailId = thumbnailId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Set by ProductDao.attachEntity; transient so Java serialization skips it.
        this.daoSession = daoSession;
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

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getMarketingName() {
        return marketingName;
    }

    public void setMarketingName(String marketingName) {
        this.marketingName = marketingName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMediumType() {
        return mediumType;
    }

    public void setMediumType(String mediumType) {
        this.mediumType = mediumType;
    }

    public String getDfusionManifests() {
        return dfusionManifests;
    }

    public void setDfusionManifests(String dfusionManifests) {
        this.dfusionManifests = dfusionManifests;
    }

    public Boolean getAccessory() {
        return accessory;
    }

    public void setAccessory(Boolean accessory) {
        this.accessory = accessory;
    }

    public Long getThumbnailId() {
        return thumbnailId;
    }

    public void setThumbnailId(Long thumbnailId) {
        this.thumbnailId = thumbnailId;
    }

    /** To-one relationship, resolved on first access (and again when thumbnailId changes). */
    public FileRes getThumbnail() {
        // Reloads when nothing is cached or thumbnailId changed since: e.g. after resolving key 5
        // and then setThumbnailId(7), 5 differs from 7 and the load runs again. While thumbnailId
        // is null the resolved key stays null too, so this branch runs on every call.
        if (thumbnail__resolvedKey == null || !thumbnail__resolvedKey.equals(thumbnailId)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // Loads through the session's FileResDao, so the result follows that session's
            // identity scope.
            thumbnail = daoSession.getFileResDao().load(thumbnailId);
            thumbnail__resolvedKey = thumbnailId;
        }
        return thumbnail;
    }

    public void setThumbnail(FileRes thumbnail) {
        this.thumbnail = thumbnail;
        // Keeps thumbnailId in step with the object; for a non-null id the matching resolved key
        // lets getThumbnail return this object without loading, while null clears the key and
        // leaves the next call to load again.
        thumbnailId = thumbnail == null ? null : thumbnail.getFileResId();
        thumbnail__resolvedKey = thumbnailId;
    }

}

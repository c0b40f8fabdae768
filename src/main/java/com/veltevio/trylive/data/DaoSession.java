/*
 * Builds the greenDAO session that owns one DAO for each of the nine entity types of the TryLive
 * store. For each type, the constructor clones the shared DaoConfig, sets up an identity scope of
 * the requested type on the clone, and builds the DAO with this session. It then registers the DAO
 * by entity class. The getters hand out these DAOs. clear empties every identity scope, so the
 * next read loads entities from the database again.
 */
package com.veltevio.trylive.data;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.identityscope.IdentityScopeType;

import java.util.Map;

/**
 * Package-private, so only classes in this data package can create a session.
 */
class DaoSession extends AbstractDaoSession {

    private final FileResDao fileResDao;
    private final DaoConfig fileResDaoConfig;
    private final TagDao tagDao;
    private final DaoConfig tagDaoConfig;
    private final CategoryDao categoryDao;
    private final DaoConfig categoryDaoConfig;
    private final ProductDao productDao;
    private final DaoConfig productDaoConfig;
    private final ClientDataDao clientDataDao;
    private final DaoConfig clientDataDaoConfig;
    private final ProductSetDao productSetDao;
    private final DaoConfig productSetDaoConfig;
    private final ProductSetProductDao productSetProductDao;
    private final DaoConfig productSetProductDaoConfig;
    private final ProductTagDao productTagDao;
    private final DaoConfig productTagDaoConfig;
    private final ProductCategoryDao productCategoryDao;
    private final DaoConfig productCategoryDaoConfig;

    /**
     * daoConfigMap must hold a config for each DAO class used below, or get returns null and clone
     * throws NullPointerException. Cloning gives this session its own identity scope, instead of
     * sharing one through the map.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        fileResDaoConfig = daoConfigMap.get(FileResDao.class).clone();
        fileResDaoConfig.initIdentityScope(type);

        tagDaoConfig = daoConfigMap.get(TagDao.class).clone();
        tagDaoConfig.initIdentityScope(type);

        categoryDaoConfig = daoConfigMap.get(CategoryDao.class).clone();
        categoryDaoConfig.initIdentityScope(type);

        productDaoConfig = daoConfigMap.get(ProductDao.class).clone();
        productDaoConfig.initIdentityScope(type);

		// Same clone-then-scope step as the other entities, for client data.
		clientDataDaoConfig = daoConfigMap.get(ClientDataDao.class).clone();
		clientDataDaoConfig.initIdentityScope(type);

        productSetDaoConfig = daoConfigMap.get(ProductSetDao.class).clone();
        productSetDaoConfig.initIdentityScope(type);

        productSetProductDaoConfig = daoConfigMap.get(ProductSetProductDao.class).clone();
        productSetProductDaoConfig.initIdentityScope(type);

        productTagDaoConfig = daoConfigMap.get(ProductTagDao.class).clone();
        productTagDaoConfig.initIdentityScope(type);

        productCategoryDaoConfig = daoConfigMap.get(ProductCategoryDao.class).clone();
        productCategoryDaoConfig.initIdentityScope(type);

        // The DAOs are built only after every config has its scope, and each one gets this
        // session.
        fileResDao = new FileResDao(fileResDaoConfig, this);
        tagDao = new TagDao(tagDaoConfig, this);
        categoryDao = new CategoryDao(categoryDaoConfig, this);
        productDao = new ProductDao(productDaoConfig, this);
        clientDataDao = new ClientDataDao(clientDataDaoConfig, this);
        productSetDao = new ProductSetDao(productSetDaoConfig, this);
        productSetProductDao = new ProductSetProductDao(productSetProductDaoConfig, this);
        productTagDao = new ProductTagDao(productTagDaoConfig, this);
        productCategoryDao = new ProductCategoryDao(productCategoryDaoConfig, this);

        // Registering by entity class lets the generic AbstractDaoSession methods, such as insert
        // or load by entity, find the right DAO.
        registerDao(FileRes.class, fileResDao);
        registerDao(Tag.class, tagDao);
        registerDao(Category.class, categoryDao);
        registerDao(Product.class, productDao);
        registerDao(ClientData.class, clientDataDao);
        registerDao(ProductSet.class, productSetDao);
        registerDao(ProductSetProduct.class, productSetProductDao);
        registerDao(ProductTag.class, productTagDao);
        registerDao(ProductCategory.class, productCategoryDao);
    }
    
    /**
     * Drops cached entity instances only. Rows in the database are untouched.
     */
    public void clear() {
        fileResDaoConfig.getIdentityScope().clear();
        tagDaoConfig.getIdentityScope().clear();
        categoryDaoConfig.getIdentityScope().clear();
        productDaoConfig.getIdentityScope().clear();
        clientDataDaoConfig.getIdentityScope().clear();
        productSetDaoConfig.getIdentityScope().clear();
        productSetProductDaoConfig.getIdentityScope().clear();
        productTagDaoConfig.getIdentityScope().clear();
        productCategoryDaoConfig.getIdentityScope().clear();
    }

    public FileResDao getFileResDao() {
        return fileResDao;
    }

    public TagDao getTagDao() {
        return tagDao;
    }

    public CategoryDao getCategoryDao() {
        return categoryDao;
    }

    public ProductDao getProductDao() {
        return productDao;
    }

    public ClientDataDao getClientDataDao() {
        return clientDataDao;
    }

    public ProductSetDao getProductSetDao() {
        return productSetDao;
    }

    public ProductSetProductDao getProductSetProductDao() {
        return productSetProductDao;
    }

    public ProductTagDao getProductTagDao() {
        return productTagDao;
    }

    public ProductCategoryDao getProductCategoryDao() {
        return productCategoryDao;
    }
}

/*
 * Wraps a low-level player and turns its asset-level events into product-level callbacks for any
 * number of listener objects. initialize() runs a background task that loads a JSON player
 * profile, either cached in activity preferences or fetched from the SaaS URL. The task applies
 * the profile to the context and analytics, configures the player, and builds the data manager and
 * SaaS synchronizer, so those exist only after it has run. Placing a product creates one product
 * instance and one asset instance per manifest entry, recorded in productsAssetsMatcher,
 * operationManager and the session. The session can be exported to JSON and replayed later.
 */
package com.veltevio.trylive;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.veltevio.trylive.data.ProductDataManager;
import com.veltevio.trylive.data.ProductSetDataManager;
import com.veltevio.trylive.data.TryLiveDataManager;
import com.veltevio.trylive.eyewear.TryLiveEyewear;
import com.veltevio.trylive.home.TryLiveHome;
import com.veltevio.trylive.saas.SaasSynchronizer;
import com.veltevio.trylive.saas.SaasSynchronizerDelegate;
import com.veltevio.trylive.saas.SaasUrlGenerator;
import com.veltevio.trylive.utils.ImageViewUpdater;
import com.veltevio.trylive.utils.Logger;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclasses supply the scenario name; setConfiguration and setProduct also compare getClass() to
 * TryLiveEyewear and TryLiveHome to switch behaviour.
 */
public abstract class TryLive
    implements
    LLTryLiveCallback,
    SaasSynchronizerDelegate
{
    /**
     * Passed as the cache size of the image downloader built in the constructor.
     */
    protected static final int FINAL_CACHE_SIZE = 30;

    protected AnalyticsManager analytics;
    /**
     * TryLive context
     */
    protected TryLiveContext context = null;
    /**
     * allow to receive and send commands
     */
    protected Arsdp arsdp = null;

    /**
     * Raw JSON text of the player profile. It stays null until setConfiguration reads or fetches
     * it. Once set, a later initialize(false) keeps it and skips the network.
     */
    private String player = null;

    /**
     * Mirrors the value last passed to setOffline; the player gets the inverse as its connection
     * mode.
     */
    private boolean offline = false;

    /**
     * Dataset for products
     */
    protected TryLiveDataManager dataManager;
    /**
     * Records set, unset and download operations as lists of asset instance names, and receives
     * per-asset load, unload and error notices.
     */
    protected ProductOperationManager operationManager;
    /**
     * Maps product instance names to their asset instance names, reference and state; every
     * low-level callback resolves through it.
     */
    protected ProductsAssetsMatcher productsAssetsMatcher;

    /**
     * low level player
     */
    protected LLTryLive scrManager;
    /**
     * Keyed by the listener object, so adding the same object again replaces its Callback and
     * method cache; insertion order is the dispatch order.
     */
    protected LinkedHashMap<Object, Callback> listeners = new LinkedHashMap<Object, Callback>();
    protected SaasSynchronizer saasSynchronizer;
    protected ImageViewUpdater imgDownloader;   
    
    /**
     * Replaced by a fresh Session on pause and setSession, so product instance names from before
     * are no longer listed.
     */
    protected Session session = new Session ();

    /**
     * True from the end of the background configuration until terminate.
     */
    private AtomicBoolean ready = null;
    
    protected Activity activity;

    /**
     * Creates a tryLive player
     * 
     * @param act
     * @param ctx
     * @param lowLevel
     */
    protected TryLive(Activity act, TryLiveContext ctx, LLTryLive lowLevel)
    {
        this.context = ctx;
        this.activity = act;

        // Everything built here is usable before initialize; dataManager and saasSynchronizer stay
        // null until the configuration task runs.
        this.arsdp = new Arsdp (this);
        
        this.operationManager = new ProductOperationManager ();
        this.productsAssetsMatcher = new ProductsAssetsMatcher ();
        this.imgDownloader = new ImageViewUpdater(activity.getApplicationContext(), FINAL_CACHE_SIZE);
        
        this.scrManager = lowLevel;
        // Registering this as the low-level callback interface is what routes asset, tracking and
        // status events into the on... methods below.
        this.scrManager.registerTryLiveCallbackInterface(this);
        this.ready = new AtomicBoolean (false); 
    }

    /**
     * Callback class
     * 
     */
    public class Callback
    {
        /**
         * Listener object whose public methods are called by name.
         */
        private Object receiver;
        /**
         * Cache of resolved methods by name. A key mapped to null means lookup failed or the
         * method threw, and that name is then skipped for good.
         */
        private HashMap<String, Method> methods;

        public Callback (Object obj)
        {
            this.receiver = obj;
            this.methods = new HashMap<String, Method> ();
        }
        
        /**
         * Posts the call to the UI thread, so callers never wait for the listener. A throwing
         * method is replaced by null in the cache under the Callback lock, because this runs
         * outside the synchronized public invoke.
         */
        private void invoke (final Method m, final Object... ps)
        {
            if (m == null) return;
            
            TryLive.this.activity.runOnUiThread (new Runnable () {
                public void run ()
                {
                    try
                    {
                        m.setAccessible (true);
                        m.invoke (receiver, ps);
                    }
                    catch (Exception e)
                    {
                        Logger.LogError ("Callback '" + m.getName () + "' error");
                        e.printStackTrace ();
                        synchronized (Callback.this) { methods.put (m.getName (), null); }
                    }
                }
           });
        }
        
        /**
         * Resolves a method name once per Callback and reuses the cached result. An exact lookup
         * by the runtime argument classes comes first. If that fails, the public methods are
         * scanned for one with the same name and arity whose parameters accept the boxed
         * arguments.
         */
        public synchronized void invoke (String name, Object... params)
        {
            Method m = this.methods.get (name);
            
            if (m == null && !this.methods.containsKey (name))
            {            
                if (this.receiver != null)
                {
                    Class<?> c = this.receiver.getClass ();
                    // A null argument leaves a null slot here, which the scan below treats as
                    // matching any reference parameter.
                    Class<?>[] ps = new Class<?>[params.length];
        
                    /**
                     * try specific signature
                     */
                    for (int i = 0; i < params.length; i++) ps[i] = params[i] == null ? null : params[i].getClass ();
                    // A miss is expected whenever the listener declares primitive parameters,
                    // because every varargs argument arrives boxed.
                    try {m = c.getMethod (name, ps);} catch (NoSuchMethodException e) {}
        
                    /**
                     * if signature not found, try to find in other parameters
                     */
                    if (m == null)
                    {
                        // Example: a listener method onSelectedViewportChanged(int, float, float,
                        // float, float) fails the exact lookup for (Integer, Float, ...), then
                        // matches here through the wrapper rules.
                        for (Method im : c.getMethods ())
                        {
                            if (!im.getName ().equals (name)) continue;
        
                            boolean ok = true;
                            Class<?>[] mps = im.getParameterTypes ();
        
                            // A differing parameter count rejects the candidate before any
                            // per-parameter check, since the loop stops once ok is false.
                            if (mps.length != params.length) ok = false;
        
                            for (int i = 0; ok && i < ps.length; i++)
                            {
                                // Boxed arguments from the varargs array never equal primitive
                                // parameter types, so each wrapper is accepted against its
                                // primitive; for example an Integer argument matches an int
                                // parameter. A null argument matches any reference parameter. Any
                                // other mismatch rejects the overload.
                                if (ps[i] != mps[i])
                                {
                                    if      (ps[i] == null            && !mps[i].isPrimitive ())    ok = true;
                                    else if (ps[i] == Integer.class   && mps[i] == int.class)       ok = true;
                                    else if (ps[i] == Long.class      && mps[i] == long.class)      ok = true;
                                    else if (ps[i] == Short.class     && mps[i] == short.class)     ok = true;
                                    else if (ps[i] == Float.class     && mps[i] == float.class)     ok = true;
                                    else if (ps[i] == Double.class    && mps[i] == double.class)    ok = true;
                                    else if (ps[i] == Byte.class      && mps[i] == byte.class)      ok = true;
                                    else if (ps[i] == Character.class && mps[i] == char.class)      ok = true;
                                    else if (ps[i] == Boolean.class   && mps[i] == boolean.class)   ok = true;
                                    else ok = false;
                                }
                            }
        
                            // The first accepted overload in getMethods order is used.
                            if (ok)
                            {
                                m = im;
                                break;
                            }
                        }
                    }
                }

                // A miss is cached as null too, so a missing callback is logged once per Callback
                // and not looked up again.
                if (m == null) Logger.LogVerbose ("Callback '" + name + "' not available");
                this.methods.put (name, m);
            }
            
            // Delegates to the private overload, which does nothing when m is null.
            this.invoke (m, params);
        }
    }
    
    /**
     * mechanism for calling callbacks asynchronously
     */
    protected synchronized void invoke (String name, Object... params)
    {
        // Fans the event out to every registered listener in registration order. This returns
        // before any receiver runs, since each call is posted to the UI thread. It is synchronized
        // on this object, like addListener and removeListener.
        for (Callback cb : this.listeners.values ())
        {
            cb.invoke (name, params);
        }
    }
    
    public void initialize ()
    {
        // Same as initialize(false): profile fetched from the network when not yet held, and data
        // synchronization run.
        this.initialize (false);
    }
    
    /**
     * With up true, the cached profile from preferences is reused, the network is hit only when
     * none is stored, and updateData is skipped. With up false, the synchronizer also processes
     * data. Only creating and starting the task is inside this try; a failure there is reported as
     * INTERNAL_ERROR.
     */
    public void initialize (final boolean up)
    {
        try
        {
            final class ConfigureTask extends AsyncTask<Void, Void, Void>
            {
                @Override
                protected Void doInBackground (Void... v)
                {
                    // Must run before updateData, because it creates the saasSynchronizer that
                    // updateData uses.
                    setConfiguration (up);
                    
                    if (!up) updateData ();

                    // Set before notifying, so a listener checking isInitialized inside
                    // onInitialized sees true.
                    ready.set (true);
                    invoke("onInitialized");
                    
                    return null;
                }
            }

            new ConfigureTask ().execute ();
        }
        catch (Exception e)
        {
            this.invoke ("onErrorStatusChanged", ErrorStatus.INTERNAL_ERROR, null);
            e.printStackTrace ();    
        }
    }

    public boolean isInitialized ()
    {
        // True only between a finished configuration task and terminate.
        return this.ready.get ();
    }
    
    public Arsdp getArsdp ()
    {
        return this.arsdp;
    }
    
    public Context getApplication ()
    {
        // Returns the Activity itself, not its application context.
        return this.activity;
    }
    
    public TryLiveContext getContext () 
    { 
        return this.context;
    }
    
    public TryLiveDataManager getDataManager ()
    {
    	return dataManager;
    }
    
    public synchronized void addListener (Object listener)
    {
    	// If already initialized, only this new listener is sent onInitialized, so a late listener
    	// still gets it once.
    	Callback cb = new Callback (listener);
        this.listeners.put (listener, cb);
        
        if (this.isInitialized ()) cb.invoke ("onInitialized");
    }
    
    public synchronized void removeListener (Object listener)
    {
        this.listeners.remove (listener);
    }
    
    /**
     * Key of the cached profile JSON in this activity's private preferences.
     */
    private final static String PREFS_PLAYER_PROFILE = "ti.player.profile";
    /**
     * Matches keys ending in "_analytics_ids"; group 1 is the prefix compared with the analytics
     * manager name. For example, "ga_analytics_ids" yields "ga".
     */
    private final static String PLAYER_ANALYTICS_IDS_PATTERN = "^(.+)(_analytics_ids)$";
    private final static String PLAYER_OFFSETS = "offsets";
    private final static String PLAYER_OFFSETS_3D = "3d";
    private final static String PLAYER_OFFSETS_3DLITE = "3dlite";
    private final static String PLAYER_OFFSET_X = "x";
    private final static String PLAYER_OFFSET_Y = "y";
    private final static String PLAYER_OFFSET_Z = "z";
    private final static String PLAYER_DEFAULT_LANGUAGE = "default_language";
    private final static String PLAYER_CATALOG_NAME = "catalog_name";
    private final static String PLAYER_DEFAULT_MODE = "default_mode";
    private final static String PLAYER_CATALOG_NODE = "catalog_node";
    private final static String PLAYER_ASSET_REFERENCE = "asset_reference";
    /**
     * Milliseconds, applied as the read timeout of the profile request.
     */
    private final static int REQUEST_TIMEOUT = 30000; //30s
    
    /**
     * Loads and applies the profile, then always configures the player and rebuilds the data
     * manager and synchronizer, even when the profile step failed.
     */
    private void setConfiguration (boolean up)
    {
        try 
        { 
            SharedPreferences prefs = activity.getPreferences (Context.MODE_PRIVATE); 
            // Only the up path reads the cache; otherwise any profile already held is kept.
            if (up) { this.player = prefs.getString (PREFS_PLAYER_PROFILE, null); }

            // Reached on the first configuration, or when the up path finds nothing cached.
            if (this.player == null)
            {
                Logger.LogInfo ("Update player profile");
                URL url = new URL (SaasUrlGenerator.getPlayerUrl (context.getSaasUrl (), 
                                                                  activity.getPackageName (), 
                                                                  this.context.getPlayerProfile ()));
                URLConnection connection = url.openConnection ();
                connection.setReadTimeout (REQUEST_TIMEOUT);
                InputStreamReader in = new InputStreamReader (connection.getInputStream (), "UTF-8");

                // Reads the whole UTF-8 response in 512-char chunks; the finally closes the reader
                // even if a read fails.
                char[] buffer = new char[512];
                StringBuilder sb = new StringBuilder (buffer.length);
                int n;
                try { while ((n = in.read (buffer)) != -1) sb.append (buffer, 0, n); }
                finally { in.close (); }
                this.player = sb.toString ();
            }

            if (this.player != null)
            {
                // Stores the latest profile so a later initialize(true) can configure without the
                // network.
                prefs.edit ().putString (PREFS_PLAYER_PROFILE, this.player).apply ();

                JsonParser parser = new JsonParser ();
                // The root must be a JSON object; anything else throws into the catch below and
                // skips the rest of the profile.
                JsonObject root = parser.parse (this.player).getAsJsonObject ();
                Set<Map.Entry<String,JsonElement>> entries = root.entrySet ();
                Pattern pattern = Pattern.compile (PLAYER_ANALYTICS_IDS_PATTERN);
                
                for (Map.Entry<String, JsonElement> e : entries) 
                {
                    String key = e.getKey ();
                    JsonElement value = e.getValue ();
                    
                    // Created for every key, but find() is evaluated only when an analytics
                    // manager is registered and no earlier branch took the key.
                    Matcher matcher = pattern.matcher (key);
                    
                    // Keys with JSON null values are ignored entirely.
                    if (value.isJsonNull ()) continue;
                    
                    else if (key.equals (PLAYER_DEFAULT_LANGUAGE)) this.context.setLanguage (value.getAsString ());
                    
                    else if (key.equals (PLAYER_CATALOG_NAME)) this.context.setCatalog (value.getAsString ());

                    else if (this.analytics != null && matcher.find () && matcher.group (1).equals (this.analytics.getName ()))
                    {
                        // Applies only if registerAnalyticsManager ran before this. An array gives
                        // one id per element, a primitive gives one id, and any other value gives
                        // an empty list.
                        List<String> analyticsIds = new ArrayList<String> ();
                        if (value.isJsonArray ())
                        {
                            JsonArray array = value.getAsJsonArray ();
                            for (int i = 0; i < array.size (); i++) analyticsIds.add (array.get (i).getAsString ());
                        }
                        else if (value.isJsonPrimitive ())
                        {
                            analyticsIds.add (value.getAsString ());
                        }
                        
                        this.analytics.setTrackerIds (analyticsIds);
                    }

                    else if (key.equals (PLAYER_DEFAULT_MODE)) {}
                    
                    else if (key.equals (PLAYER_CATALOG_NODE)) {}

                    else if (key.equals (PLAYER_ASSET_REFERENCE)) {}
                    
                    else if (key.equals (PLAYER_OFFSETS))
                    {
                        // Each entry holds an object with x, y and z. "3d" sets the default asset
                        // position and "3dlite" the lite one; other names are ignored. A missing
                        // coordinate throws into the catch. Example: {"3d":{"x":1,"y":2,"z":3}}
                        // gives setAssetsDefaultPosition(1, 2, 3).
                        for (Map.Entry<String, JsonElement> offset : value.getAsJsonObject ().entrySet ())
                        {
                           JsonObject xyz = offset.getValue ().getAsJsonObject ();
                           float x = xyz.get (PLAYER_OFFSET_X).getAsFloat ();
                           float y = xyz.get (PLAYER_OFFSET_Y).getAsFloat ();
                           float z = xyz.get (PLAYER_OFFSET_Z).getAsFloat ();
                           
                           String type = offset.getKey ();
                           
                           if (type.equals (PLAYER_OFFSETS_3D)) this.context.setAssetsDefaultPosition (x, y, z);
                           else if (type.equals (PLAYER_OFFSETS_3DLITE)) this.context.setAssetsLiteDefaultPosition (x, y, z);
                        }
                    }
                }
                
                /**
                 * default eyewear offset when the profile gives none
                 */
                if (!root.has (PLAYER_OFFSETS) && this.getClass () == TryLiveEyewear.class)
                {
                    // Exact class comparison, so it applies to TryLiveEyewear itself but not to
                    // its subclasses, and only when the profile parsed.
                    this.context.setAssetsDefaultPosition (0, -6, 0);
                }
            }
        }
        catch (Exception e) 
        { 
            // Keys handled before the failure stay applied; the exception is not rethrown.
            Logger.LogError ("Player profile configuration error");
        }

        // Runs whether or not the profile was applied, so the player is configured with whatever
        // the context holds.
        this.scrManager.setConfiguration (this.context, activity.getPackageName (), up);

        if (this.dataManager != null)
        {
            // On re-initialization the previous data manager's database is cleared before a new
            // one is created.
            this.dataManager.clearDataBase ();
            this.dataManager = null;
        }

        this.dataManager = new TryLiveDataManager ();
        this.dataManager.init (this);
        
        // Built on the new data manager; updateData and the load callbacks use this instance.
        this.saasSynchronizer = new SaasSynchronizer (activity, this.context, this, this.dataManager);
    }
    
    private void updateData ()
    {
        // Runs on the background thread of the configuration task.
        this.saasSynchronizer.process ();
    }

    public boolean play ()
    {
        if (this.analytics != null) this.analytics.applicationStarted ();
        
        // Scenario path is the package code path plus "/assets/scenario/<name>.dpd"; for a
        // scenario name x it ends in "/assets/scenario/x.dpd".
        return this.scrManager.play (this.activity.getPackageCodePath () + "/assets/scenario/" + this.getScenario () + ".dpd");
    }

    public boolean pause ()
    {
        if (this.analytics != null) this.analytics.applicationStopped ();
        // Null-checked because pause can be called before initialize has created the synchronizer.
        if (this.saasSynchronizer != null) this.saasSynchronizer.close ();

        this.scrManager.pause ();
        // Resetting the session and clearing both trackers drops every product instance, so later
        // asset events for them no longer resolve to a product.
        this.session = new Session ();
        this.operationManager.clearAll ();
        this.productsAssetsMatcher.clear ();

        return true;
    }

    public boolean terminate ()
    {
        // Cleared before terminating, so listeners added afterwards are not sent onInitialized.
        this.ready.set (false);    
        return this.scrManager.terminate ();
    }

    public String getRootProductSet ()
    {
        String id = null;
        // Returns the id of the first row, or null when the query is empty; the cursor is closed
        // either way.
        Cursor root = this.getDataManager ().getProductSetDataManager ().getRootProductSet ();
        if (root.moveToFirst ())
        {
            id = root.getString (root.getColumnIndex (ProductSetDataManager.ID));
        }
        root.close ();

        return id;
    }

    /**
     * Adds the references of the products directly in set id; the Set removes duplicates.
     */
    private void collectProductReferences (Set<String> set, String id)
    {
        ProductSetDataManager psm = this.getDataManager ().getProductSetDataManager ();
        Cursor products = psm.queryAllProducts (id, null, null, null, null);
        
        while (products.moveToNext ())
        {
            String ref = products.getString (products.getColumnIndex (ProductDataManager.REFERENCE));
            set.add (ref);    
        }
        
        products.close ();
    }
    
    /**
     * Depth-first recursion: child sets are collected before this set's own products, and the
     * recursion depth equals the tree depth.
     */
    private void collectProductReferencesOfTree (Set<String> set, String id)
    {
        ProductSetDataManager psm = this.getDataManager ().getProductSetDataManager ();
        Cursor subsets = psm.queryAllChildren (id, null, null, null, null);
        
        while (subsets.moveToNext ()) 
        {
            String sid = subsets.getString (subsets.getColumnIndex (ProductSetDataManager.ID));
            collectProductReferencesOfTree (set, sid);
        }

        subsets.close ();

        collectProductReferences (set, id);
    }
    
    public void downloadAll ()
    {
        // A reference found under several sets is downloaded only once per call; each call still
        // creates new product instances.
        Set<String> set = new HashSet<String> ();

        collectProductReferencesOfTree (set, this.getRootProductSet ());
        
        for (String r : set)
        {
            this.downloadProduct (r);
        }
    }
    
    /**
     * Creates one product instance and one asset instance per manifest entry, then records the
     * whole list as one download operation. Example: two manifest entries give two asset downloads
     * under a single product instance. Nothing is added to the session, so downloads are not
     * serialized.
     */
    public void downloadProduct (String ref)
    {
        String[] manifest = this.dataManager.getProductDataManager ().getDFusionManifestFromReference (ref);
        String nameNewProduct = this.productsAssetsMatcher.createProductInstance (ref);
        List<String> listNewName = new ArrayList<String>();
        for (int i = 0; i < manifest.length; ++i)
        {
            String assetInstance = this.productsAssetsMatcher.createAssetInstanceForProductInstance (nameNewProduct);
            listNewName.add(assetInstance);
            // listNewName.get(i) is the asset instance added just above.
            this.scrManager.downloadAssets (listNewName.get(i), manifest[i]);
        }

        this.operationManager.addOperationDownload(listNewName);
    }

     
    /**
     * Builds a Product with the given position and orientation and a uniform scale of 1.
     */
    private String setProduct (String ref, int viewport, float px, float py, float pz, float rx, float ry, float rz)
    {
        return setProduct (new Session.Product (ref, viewport, 
                                                new Session.Vector (px, py, pz), 
                                                new Session.Vector (rx, ry, rz), 
                                                new Session.Vector (1.0f)));
    }
    
    public String setProduct (String ref, int viewport)
    {
        // Places the product at the origin with no rotation.
        return setProduct (ref, viewport, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
    }

    /**
     * Places one instance of p.ref: each manifest entry becomes an asset instance, recorded in
     * session.assets and as one set operation. Returns the new product instance name, which
     * unsetProduct takes.
     */
    private String setProduct (Session.Product p)
    {
        String[] manifest = this.dataManager.getProductDataManager().getDFusionManifestFromReference(p.ref);
        boolean option = this.dataManager.getProductDataManager().isProductIsAnOption(p.ref);
        String nameNewProduct = this.productsAssetsMatcher.createProductInstance(p.ref);
        
        // The first product of a session pushes the context's default orientation and positions to
        // the player before any asset is set, so profile offsets take effect.
        if (this.session.products.isEmpty ())
        {
	    float[] orientation = this.context.getAssetsDefaultOrientation();
            this.scrManager.setAssetsDefaultOrientation(orientation[0], orientation[1], orientation[2]);
            float[] position = this.context.getAssetsDefaultPosition();
            this.scrManager.setAssetsDefaultPosition (position[0], position[1], position[2]);
            position = this.context.getAssetsLiteDefaultPosition();
            this.scrManager.setAssetsLiteDefaultPosition (position[0], position[1], position[2]);
        }
        
        // Keyed by the new instance name, so setting the same reference twice gives two
        // independent entries.
        this.session.products.put (nameNewProduct, p);

        List<String> listNewName = new ArrayList<String>();
        for (String manifestEntry : manifest)
        {
            String assetInstance = this.productsAssetsMatcher.createAssetInstanceForProductInstance (nameNewProduct);
            listNewName.add(assetInstance);
            
            // Exact class check: only TryLiveHome passes the stored position and orientation;
            // other players get only viewport and option.
            if (this.getClass () == TryLiveHome.class)
            {
                this.scrManager.setAssets (assetInstance, manifestEntry, p.viewport, option, 
                                           p.position.x, p.position.y, p.position.z,
                                           p.orientation.x, p.orientation.y, p.orientation.z);
            }
            else
            {
                this.scrManager.setAssets (assetInstance, manifestEntry, p.viewport, option);
            }

            // Every asset instance points at the same Product object as the product entry.
            this.session.assets.put (assetInstance, p);
        }
        
        this.operationManager.addOperationSet(listNewName);

        return nameNewProduct;
    }
    
    public String setProduct (String ref)
    {
        // Uses the viewport last reported by onSelectedViewportChanged, 1 by default.
        return this.setProduct (ref, this.session.viewport);    
    }

    public boolean unsetProduct(String productUID)
    {
        // Removed from the session first, even when the matcher does not know the instance.
        this.session.products.remove (productUID);
        // Returns false when the matcher has no asset list for this name. The matcher entry itself
        // is destroyed later, in onAssetsUnloaded.
        List<String> assetsInstanceName = this.productsAssetsMatcher.getAssetInstancesFromProductInstance(productUID);
        
        boolean r;
        if (assetsInstanceName != null)
        {        
            this.operationManager.addOperationUnset(assetsInstanceName);
            for (String n : assetsInstanceName)
            {
                this.scrManager.unsetAssets(n);
                this.session.assets.remove (n);
            }
            r = true;
        }
        else
        {
            r = false;
        }

        return r;
    }
    
    /**
     * Base name of the .dpd scenario file that play loads.
     */
    abstract protected String getScenario ();

    public void showAllProducts()
    {
        this.scrManager.showAssets();
    }

    public void hideAllProducts()
    {
        this.scrManager.hideAssets();
    }

    public void takePhoto()
    {
        this.scrManager.takePhoto();
    }
    
    public void setNumViewports(int numberOfViewports)
    {
        this.scrManager.setNumViewports(numberOfViewports);
    }

    /**
     * The numeric value, not the ordinal, is sent to the player, and the values are not
     * consecutive.
     */
    public enum ViewportMode
    {
        SINGLE(1),
        SPLIT_2_VIEWS_HORI(2),
        SPLIT_2_VIEWS_VERT(5),
        SPLIT_4_VIEWS(4);
        
        private int value;
       
        private ViewportMode (int v) { this.value = v; }
        
        int getValue () { return this.value; }
    }
    
    public void setViewportMode (ViewportMode mode)
    {
        this.scrManager.setViewportMode (mode.getValue ());
    }

    public void setFullscreen(int viewport)
    {
        this.scrManager.enableFullscreen(viewport);
    }

    public void setFullscreen()
    {
        this.scrManager.enableFullscreen();
    }

    public void pauseTrackingAndVideo()
    {
        this.scrManager.pauseTrackingAndVideo();
    }

    public void resumeTrackingAndVideo()
    {
        this.scrManager.resumeTrackingAndVideo();
    }

    /**
     * Public mirror of the low-level error codes, passed to listeners in onErrorStatusChanged.
     */
    public enum ErrorStatus 
    {
        UNABLE_TO_OPEN_VIDEO_CAPTURE,
        FILE_NOT_FOUND,
        IMAGE_NOT_FOUND,
        INCONSISTENT_FORMAT,
        INCONSISTENT_COMMAND,
        INCONSISTENT_PARAMETERS,
        NO_ASSETS,
        UPLOAD_FAILED,
        INTERNAL_ERROR
    }

    public enum InitStatus
    {
        NOT_INITIALIZED,
        READY,
        COMMAND_READY
    }

    private ErrorStatus getStatus (LLTryLive.ErrorStatus status)
    {
        // Identity comparisons; any unlisted low-level value, or null, maps to INTERNAL_ERROR.
        return status == LLTryLive.ErrorStatus.UNABLE_TO_OPEN_VIDEO_CAPTURE ? ErrorStatus.UNABLE_TO_OPEN_VIDEO_CAPTURE :
               status == LLTryLive.ErrorStatus.FILE_NOT_FOUND                ? ErrorStatus.FILE_NOT_FOUND :
               status == LLTryLive.ErrorStatus.IMAGE_NOT_FOUND               ? ErrorStatus.IMAGE_NOT_FOUND : 
               status == LLTryLive.ErrorStatus.INCONSISTENT_FORMAT           ? ErrorStatus.INCONSISTENT_FORMAT :
               status == LLTryLive.ErrorStatus.INCONSISTENT_COMMAND          ? ErrorStatus.INCONSISTENT_COMMAND : 
               status == LLTryLive.ErrorStatus.INCONSISTENT_PARAMETERS       ? ErrorStatus.INCONSISTENT_PARAMETERS : 
               status == LLTryLive.ErrorStatus.NO_ASSETS                     ? ErrorStatus.NO_ASSETS : 
               status == LLTryLive.ErrorStatus.UPLOAD_FAILED                 ? ErrorStatus.UPLOAD_FAILED : 
                                                                               ErrorStatus.INTERNAL_ERROR; 
    }

    private InitStatus getStatus (LLTryLive.InitStatus status)
    {
        // Anything other than COMMAND_READY or READY, null included, maps to NOT_INITIALIZED.
        return status == LLTryLive.InitStatus.COMMAND_READY ? InitStatus.COMMAND_READY : 
               status == LLTryLive.InitStatus.READY         ? InitStatus.READY : 
                                                              InitStatus.NOT_INITIALIZED;
    }

    /**
     * @see LLTryLiveCallback#onErrorStatusChanged(LLTryLive.ErrorStatus, String)
     */
    @Override
    public void onErrorStatusChanged (LLTryLive.ErrorStatus status, String details)
    {
        this.invoke("onErrorStatusChanged", this.getStatus (status), details);
    }

    /**
     * @see LLTryLiveCallback#onInitializationFinished(LLTryLive.InitStatus)
     */
    @Override
    public void onInitializationFinished (LLTryLive.InitStatus status)
    {
        this.invoke("onInitializationStatusChanged", this.getStatus (status));
    }

  /**
   * @see LLTryLiveCallback#onSelectedViewportChanged(int, float, float, float, float)
   */
  @Override
  public void onSelectedViewportChanged (int numVP, float x, float y, float width, float height)
  {
      // Stored before notifying, so later setProduct(ref) calls target the newly selected
      // viewport.
      this.session.viewport = numVP;
      this.invoke("onSelectedViewportChanged", numVP, x, y, width, height);
  }

  /**
   * @see LLTryLiveCallback#onLowFPS()
   */
  @Override
  public void onLowFPS ()
  {
  }

  /**
   * @see LLTryLiveCallback#onRegularFPS()
   */
  @Override
  public void onRegularFPS ()
  {
  }

  /**
   * @see LLTryLiveCallback#onLoadAssetsStarted(String)
   */
  @Override
  public void onLoadAssetsStarted(String name)
  {
      // Asset names the matcher does not know are ignored. Comparing the product state before and
      // after the notification makes the product-level event fire only when the matcher reports a
      // changed state, not for every asset.
      String productName = this.productsAssetsMatcher.getProductInstanceFromAssetInstance(name);
      if (productName != null)
      {
          ProductsAssetsMatcher.ProductInstanceState previousState = this.productsAssetsMatcher.getProductInstanceState(productName);
          this.productsAssetsMatcher.notifyAssetInstanceLoading(name);
          if (previousState != this.productsAssetsMatcher.getProductInstanceState(productName))
          {
              this.invoke("onLoadProductStarted", productName);
          }
      }
  }

  /**
   * @see LLTryLiveCallback#onAssetsLoaded(String) 
   */
  @Override
  public void onAssetsLoaded (String name)
  {
      String productName = this.productsAssetsMatcher.getProductInstanceFromAssetInstance (name);
      if (productName != null)
      {
          ProductsAssetsMatcher.ProductInstanceState previousState = this.productsAssetsMatcher.getProductInstanceState (productName);
          this.productsAssetsMatcher.notifyAssetInstanceLoaded (name);
          // The operation manager is told about every asset, whether or not the product state
          // changed.
          this.operationManager.notifyAssetLoaded (name);
          if (previousState != this.productsAssetsMatcher.getProductInstanceState(productName))
          {
              if (this.saasSynchronizer != null)
              {
                  ProductDataManager pdm = this.dataManager.getProductDataManager ();
                  // The asset's product reference is turned into a local id and then a SaaS id for
                  // the synchronizer.
                  String id = pdm.getIdFromReference (this.productsAssetsMatcher.getProductReference (productName));
                  this.saasSynchronizer.notifyProductLoaded (pdm.getSaasIdFromId (id));
              }
              
              this.invoke ("onProductLoaded", productName);
          }
          // Outside the state-change test, so analytics hears about every loaded asset of the
          // product.
          if (this.analytics != null) 
          {
              this.analytics.productLoaded (productName, this.productsAssetsMatcher.getProductReference (productName));
          }
      }
  }

  /**
   * @see LLTryLiveCallback#onDownloadProductStarted(String) 
   */
  @Override
  public void onDownloadProductStarted(String name)
  {
      String productName = this.productsAssetsMatcher.getProductInstanceFromAssetInstance(name);
      if (productName != null)
      {
          ProductsAssetsMatcher.ProductInstanceState previousState = this.productsAssetsMatcher.getProductInstanceState(productName);
          this.productsAssetsMatcher.notifyAssetInstanceDownloading(name);
          if (previousState != this.productsAssetsMatcher.getProductInstanceState(productName))
          {
              this.invoke("onDownloadProductStarted", productName);             
          }
      }
  }
    
  /**
   * @see LLTryLiveCallback#onAssetsDownloaded(String) 
   */
  @Override
  public void onAssetsDownloaded(String name)
  {
      String productName = this.productsAssetsMatcher.getProductInstanceFromAssetInstance(name);
      if (productName != null)
      {
          ProductsAssetsMatcher.ProductInstanceState previousState = this.productsAssetsMatcher.getProductInstanceState(productName);
          this.productsAssetsMatcher.notifyAssetInstanceDownloaded(name);
          // A finished download is reported to the operation manager as a loaded asset.
          this.operationManager.notifyAssetLoaded (name);
          if (previousState != this.productsAssetsMatcher.getProductInstanceState(productName))
          {
              this.invoke("onProductDownloaded", productName);                
          }
      }
  }

  /**
   * @see LLTryLiveCallback#onUnloadAssetsStarted(String)
   */
  @Override
  public void onUnloadAssetsStarted (String name)
  {
      String productName = this.productsAssetsMatcher.getProductInstanceFromAssetInstance(name);
      if (productName != null)
      {
          ProductsAssetsMatcher.ProductInstanceState previousState = this.productsAssetsMatcher.getProductInstanceState(productName);
          this.productsAssetsMatcher.notifyAssetInstanceUnloading(name);
          if (previousState != this.productsAssetsMatcher.getProductInstanceState(productName))
          {
              this.invoke("onUnloadProductStarted", productName);
          }
      }
  }

  /**
   * @see LLTryLiveCallback#onAssetsUnloaded(String)
   */
  @Override
  public void onAssetsUnloaded (String name)
  {
      String productName = this.productsAssetsMatcher.getProductInstanceFromAssetInstance(name);
      if (productName != null)
      {
          ProductsAssetsMatcher.ProductInstanceState previousState = this.productsAssetsMatcher.getProductInstanceState(productName);
          this.productsAssetsMatcher.notifyAssetInstanceUnloaded(name);
          this.operationManager.notifyAssetUnloaded (name);
          if (previousState != this.productsAssetsMatcher.getProductInstanceState(productName))
          {
              // The matcher entry is destroyed before listeners are told; the name passed to them
              // is the one read above.
              this.productsAssetsMatcher.destroyProductInstance(productName);
              this.invoke("onProductUnloaded", productName);                
          }
          // Reported for every unloaded asset, not only on the product's state change.
          if (this.analytics != null) this.analytics.productUnloaded (productName);
      }
  }

  /**
   * @see LLTryLiveCallback#onAssetsLoadingError(String)
   */
  @Override
  public void onAssetsLoadingError(String name)
  {
      String productName = this.productsAssetsMatcher.getProductInstanceFromAssetInstance(name);
      if (productName != null)
      {
          ProductsAssetsMatcher.ProductInstanceState previousState = this.productsAssetsMatcher.getProductInstanceState(productName);
          this.productsAssetsMatcher.notifyAssetInstanceError(name);
          // Both trackers record the error before the state comparison decides whether listeners
          // are told.
          this.operationManager.notifyAssetError(name);
          
          if (previousState != this.productsAssetsMatcher.getProductInstanceState(productName))
          {
              this.invoke("onProductLoadingError", productName);
          }
      }
  }
  
  @Override
  public void onTakingPhoto ()
  {
      // unused callback
  }

  @Override
  public void onTakenPhoto ()
  {
      // unused callback
  }

  @Override
  public void onUploadingPhoto ()
  {
      // unused callback
  }

  @Override
  public void onUploadedPhoto ()
  {
      // unused callback
  }

  @Override
  public void onPhotoFailed ()
  {
      // unused callback
  }

  @Override
  public void onTracked ()
  {
      // Listener dispatch is queued before analytics is told that tracking started.
      this.invoke ("onTracked");
      if (this.analytics != null) this.analytics.trackingStarted ();
  }
  
  @Override
  public void onNotTracked ()
  {
      this.invoke ("onNotTracked");
      if (this.analytics != null) this.analytics.trackingStopped ();
  }
  
  @Override
  public void onScreenshotPerformed (String path)
  {
      this.invoke ("onScreenshotPerformed", path);
  }

  @Override
  public void onScenarioPaused ()
  {
      this.invoke ("onScenarioPaused");
  }

  @Override
  public void onScenarioResumed ()
  {
      this.invoke ("onScenarioResumed");
  }

  /**
   * Written into every exported session and compared on import, where a mismatch is only logged.
   */
  private static final String SESSION_VERSION = "0.1";

  /**
   * products maps product instance names and assets maps asset instance names, both to shared
   * Product objects. Only products, viewport and version are exported.
   */
  protected static final class Session 
  {
      // for serialization ignore the 'final' modifier
      @SuppressWarnings("unused")
      public final String version = SESSION_VERSION; 
      /**
       * Default viewport used by setProduct(ref) until the player reports a selection.
       */
      public int viewport = 1;
      public Map<String, Product> products = new HashMap<String, Product> ();
      public Map<String, Product> assets = new HashMap<String, Product> ();
      
      public static class Product
      {
          public String ref;
          public int viewport;
          public Vector position;
          public Vector orientation;
          public Vector scale;
          
          Product (String productRef, int productViewport)
          {
            this (productRef, productViewport, new Vector (), new Vector (), new Vector (1.0f));    
          }
          
          Product (String productRef, int productViewport, 
                   Vector productPosition, Vector productOrientation, Vector productScale)
          {
              this.ref = productRef;
              this.viewport = productViewport;
              this.position = productPosition;
              this.orientation = productOrientation;
              this.scale = productScale;
          }
      }
      
      /**
       * Used for position, orientation and scale; the one-argument constructor gives a uniform
       * value such as the scale of 1.
       */
      public static class Vector
      {
          public float x, y, z;

          Vector (float x, float y, float z)
          {
              this.x = x;
              this.y = y;
              this.z = z;
          }
          
          Vector () { this (0.0f, 0.0f, 0.0f); }
          
          Vector (float v) { this (v, v, v); }
      }
  }
  
  /**
   * for serialization ignore the 'final' modifier
   */
  private static final class SessionSerialization
  {
      public String version;
      public int viewport;
      /**
       * Values view of the live map: instance names are dropped, because setSession creates new
       * ones on restore.
       */
      public Collection<Session.Product> products;
      
      SessionSerialization (Session session)
      {
          this.version = session.version; 
          this.viewport = session.viewport;
          this.products = session.products.values ();
      }
  }
  
  public String getSession ()
  {
      // Example output:
      // {"version":"0.1","viewport":1,"products":[{"ref":"r","viewport":1,"position":{"x":0.0,"y":0.0,"z":0.0},...}]}.
      return new Gson ().toJson (new SessionSerialization (this.session));
  }

  public void setSession (String s)
  {
      // copy the keys, unsetProduct removes entries from session.products
      for (String key : new ArrayList<String> (this.session.products.keySet ()))
      {
          // Every current product is unset first, so its assets are removed from the player before
          // the new session is built.
          this.unsetProduct (key);
      }      

      // A null argument stops here, leaving an empty session with viewport 1.
      this.session = new Session ();
      
      if (s != null) 
      { 
          Gson gson = new Gson ();
          Type type = new TypeToken<SessionSerialization> () {}.getType ();
          SessionSerialization data = gson.fromJson (s, type);
          if (!data.version.equals (this.session.version)) Logger.LogVerbose ("Session version mismatch"); 
          this.session.viewport = data.viewport;
          for (Session.Product p : data.products)
          {              
              // Each stored product is placed again with its saved viewport and pose; new instance
              // names are generated, so names from before the export do not carry over.
              this.setProduct (p);
          }
      }
  }

  public void setOffline (boolean off)
  {
      this.offline = off;
      // The player gets the inverse: offline true means connection mode false.
      this.scrManager.setConnectionMode (!off);
  }

  public boolean isOffline ()
  {
      return this.offline;
  }

  public void registerAnalyticsManager (AnalyticsManager a)
  {
      // Register before initialize, so the profile's tracker ids for this manager's name are
      // applied.
      this.analytics = a;
  }
  
  @Override
  public void billingSessionIdChanged (String sessionId)
  {
      // Without a registered manager the id is only logged as a warning and not kept.
      if (this.analytics != null) this.analytics.billingSessionChanged (sessionId);
      else Logger.LogInfo ("Warning - you must register a GoogleAnalyticsManager");
  }
}

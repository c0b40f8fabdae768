/*
 * Collects a one-time profile of the device and exposes it through static getters. Initialize
 * reads build properties, the API level, camera data and the CPU core count, probes EGL for the
 * highest multisample count, and checks the device's manufacturer, model and API level against
 * hard-coded exclusion tables for multisampling and three GLES2 schemes. All results live in
 * static fields that the getters read. Before Initialize runs, those fields hold their declared
 * defaults, such as "Unknown" and 0. evaluateFSAAExclusionFor and evaluateEGLContextExclusionFor
 * turn a requested multisample count or scheme name into what the exclusions allow. A string map
 * snapshot of all results serves for logging.
 */
package ti.dfusionmobile.hwswinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import ti.dfusionmobile.camera.tiCamera;

/**
 * Holds no instance state: every field and method is static, so the profile is shared across the
 * process and Initialize fills it only once; later calls only replace the stored Context.
 */
public class tiHwSwInfo {
    // [generix]
    // Tables are ordered by line, so that lines can be added anywhere (alphabetical order is best, but not mandatory).
    // Every entry in ectEvaluations table must represent  
    //     an [ manufacturer , model , Android API version ] exact value ,
    //     or one of those by replacing one of its elements
    //         who must be of type String[] ,  
    //         by a wildcard '*' string (which means that the element can match any value).

    // [\generix]

    private static final String LOGTAG = tiHwSwInfo.class.getName();
    /**
     * Gates log_listing only; the other Log calls in the class ignore it.
     */
    private static boolean _log_enabled  = true;
    

    // local enum
    
    private enum e_CPUs_indices {
        /**
         * Keys for the two sysfs files CheckNumberOfProcessorCores reads; values() visits them in
         * this declaration order, and the larger count parsed from either file wins.
         */
        CPUs_PRESENT,
        CPUs_POSSIBLE;
    }
    
    
    
    // hardware / software configuration decoding
    // ... information sections
    // ...... constants
    
    private static boolean                            _bIsInitialized              = false;
    private static boolean                            _bIsWantedBackCompatibilityForExternalStorage = false;

    /**
     * Manufacturer ids double as indexes: EvaluateManufacturer stores MANUFACTURER_ids[i] for a
     * match in row i of MANUFACTURER_strings, and getEvaluatedValue_Manufacturer_String reads the
     * row numbered by the id, so each constant must equal its position in both arrays.
     */
    public  static final int                          MANUFACTURER_UNKNOWN                 = 0;
    public  static final int                          MANUFACTURER_SONYERICSSON            = 1;
    public  static final int                          MANUFACTURER_MOTOROLA                = 2;
    public  static final int                          MANUFACTURER_ACER                    = 3;
    public  static final int                          MANUFACTURER_SAMSUNG                 = 4;
    public  static final int                          MANUFACTURER_LGE                     = 5;
    public  static final int                          MANUFACTURER_TI                      = 6;
    public  static final int                          MANUFACTURER_HTC                     = 7;
    public  static final int                          MANUFACTURER_SHARP                   = 8;
    public  static final int                          MANUFACTURER_NVIDIA                  = 9;
    public  static final int                          MANUFACTURER_INTEL                   = 10;
    public  static final int                          MANUFACTURER_ARCHOS                  = 11;
    /**
     * Must list the ids in the same order as MANUFACTURER_strings; with the current values entry i
     * equals i, e.g. position 4 holds 4 and row 4 of MANUFACTURER_strings holds its spellings.
     */
    public  static final int[]                        MANUFACTURER_ids = new int[] {
        MANUFACTURER_UNKNOWN             ,
        MANUFACTURER_SONYERICSSON        ,
        MANUFACTURER_MOTOROLA            ,
        MANUFACTURER_ACER                ,
        MANUFACTURER_SAMSUNG             ,
        MANUFACTURER_LGE                 ,
        MANUFACTURER_TI                  ,
        MANUFACTURER_HTC                 ,
        MANUFACTURER_SHARP               ,
        MANUFACTURER_NVIDIA              ,
        MANUFACTURER_INTEL               ,
        MANUFACTURER_ARCHOS              ,
    };
    /**
     * Each row lists the accepted spellings of Build.MANUFACTURER, matched exactly and
     * case-sensitively; element 0 is the canonical name written into the system map, the log and
     * the exclusion-table comparisons.
     */
    public  static final String[]                     MANUFACTURER_UNKNOWN_string           = new String[] { "Unknown" };
    public  static final String[]                     MANUFACTURER_SONYERICSSON_string      = new String[] { "SONYERICSSON", "Sony Ericsson" };
    public  static final String[]                     MANUFACTURER_MOTOROLA_string          = new String[] { "MOTOROLA", "Motorola", "motorola"};
    public  static final String[]                     MANUFACTURER_ACER_string              = new String[] { "ACER", "Acer" };
    public  static final String[]                     MANUFACTURER_SAMSUNG_string           = new String[] { "SAMSUNG", "Samsung", "samsung" };
    public  static final String[]                     MANUFACTURER_LGE_string               = new String[] { "LGE" };
    public  static final String[]                     MANUFACTURER_TI_string                = new String[] { "TI" };
    public  static final String[]                     MANUFACTURER_HTC_string               = new String[] { "HTC" };
    public  static final String[]                     MANUFACTURER_SHARP_string             = new String[] { "SHARP" };
    public  static final String[]                     MANUFACTURER_NVIDIA_string            = new String[] { "NVIDIA" };
    public  static final String[]                     MANUFACTURER_INTEL_string             = new String[] { "INTEL", "Intel", "intel" };
    public  static final String[]                     MANUFACTURER_ARCHOS_string            = new String[] { "ARCHOS", "Archos", "archos" };

    /**
     * Row order must match MANUFACTURER_ids; a new manufacturer needs a constant equal to its row
     * index, a spellings array, and an entry in both arrays at that same position.
     */
    public  static final String[][]                   MANUFACTURER_strings = new String[][] {
        MANUFACTURER_UNKNOWN_string               ,
        MANUFACTURER_SONYERICSSON_string          ,
        MANUFACTURER_MOTOROLA_string              ,
        MANUFACTURER_ACER_string                  ,
        MANUFACTURER_SAMSUNG_string               ,
        MANUFACTURER_LGE_string                   ,
        MANUFACTURER_TI_string                    ,
        MANUFACTURER_HTC_string                   ,
        MANUFACTURER_SHARP_string                 ,
        MANUFACTURER_NVIDIA_string                ,
        MANUFACTURER_INTEL_string                 ,
        MANUFACTURER_ARCHOS_string                ,
    };
    
    /**
     * Default for _sEvaluatedValue_Model until EvaluateModel copies Build.MODEL over it.
     */
    public  static final String[]                     MODEL_UNKNOWN_string          = new String[] { "Unknown" };
    
    
    /**
     * The value read before Initialize has evaluated the device's own level. It is a real API
     * number, so it passes the ">= APIVERSION_5" test in CheckLayeredModeSupport.
     */
    public  static final int                          APIVERSION_UNKNOWN      = 18;
    /**
     * APIVERSION_n equals n, so String.valueOf(APIVERSION_8) gives "8", the form the exclusion
     * tables compare against the device's API level string.
     */
    public  static final int                          APIVERSION_1           = 1;
    public  static final int                          APIVERSION_2           = 2;
    public  static final int                          APIVERSION_3           = 3;
    public  static final int                          APIVERSION_4           = 4;
    public  static final int                          APIVERSION_5           = 5;
    public  static final int                          APIVERSION_6           = 6;
    public  static final int                          APIVERSION_7           = 7;
    public  static final int                          APIVERSION_8           = 8;
    public  static final int                          APIVERSION_9           = 9;
    public  static final int                          APIVERSION_10          = 10;
    public  static final int                          APIVERSION_11          = 11;
    public  static final int                          APIVERSION_12          = 12;
    public  static final int                          APIVERSION_13          = 13;
    public  static final int                          APIVERSION_14          = 14;
    public  static final int                          APIVERSION_15          = 15;
    public  static final int                          APIVERSION_16          = 16;
    public  static final int                          APIVERSION_17          = 17;
    
    public  static final int                          APIVERSION_LATEST_KNOWN      = APIVERSION_17;

    

    // ...... variables

    private static Context                            _ctx                         = null;
    /**
     * Holds a MANUFACTURER_* id, which is also a row index into MANUFACTURER_strings; stays
     * MANUFACTURER_UNKNOWN when no spelling matches.
     */
    private static int                                _iEvaluatedValue_Manufacturer  = MANUFACTURER_UNKNOWN;
    /**
     * Public and mutable: a value written before Initialize is overwritten by EvaluateModel; one
     * written afterwards changes isActualDeviceOf and the model line of log_listing, but not the
     * exclusions or the system map already computed.
     */
    public  static String                             _sEvaluatedValue_Model         = MODEL_UNKNOWN_string[0];
    /**
     * Until Initialize this holds APIVERSION_UNKNOWN (18); afterwards it holds
     * Build.VERSION.SDK_INT whenever that is at least 1.
     */
    private static int                                _iEvaluatedValue_APIVersion    = APIVERSION_UNKNOWN;

    /**
     * Only ever set to true, by CheckLayeredModeSupport when the API level is 5 or more.
     */
    private static boolean                            _bSupportsLayeredMode    = false;
    
    private static boolean                            _bHasFrontCamera    = false;
    private static boolean                            _bHasBackCamera     = false;
    private static int                                _iNumberOfCameras   = 0;

    /**
     * Starts at 1, which is also the floor CheckNumberOfProcessorCores keeps when neither sysfs
     * file parses.
     */
    private static int                                _iNumberOfProcessorCores = 1;
    
    /**
     * Changes together with _iFSAAMax through EnableFSAASupportWithValue and DisableFSAASupport,
     * so after CheckFSAA a true flag goes with the sample count it found and false goes with 0.
     */
    private static boolean                            _bFSAAIsSupported            = false;
    private static int                                _iFSAAMax                    = 0;
    /**
     * Starting sample count for the downward search in CheckFSAA, so 32 is the highest value
     * _iFSAAMax can get from that probe.
     */
    private static final int                          _iFSAAMax__DEFAULT           = 32;

    /**
     * Set to true by Initialize; read back only through GetExclusionsAreUsed_FSAA and
     * GetExclusionsAreUsed_EGLContext.
     */
    private static boolean                            _bExclusionsAreUsed_FSAA        = false;
    /**
     * Result of matching ECT_FSAA; it leaves _bFSAAIsSupported unchanged and only makes
     * evaluateFSAAExclusionFor return 0.
     */
    private static boolean                            _bFSAAIsExcludedAPriori      = false;

    private static boolean                            _bExclusionsAreUsed_EGLContext     = false;
    /**
     * One flag per GLES2 scheme name, set from the matching ECT_EGLContext table;
     * evaluateEGLContextExclusionFor steps a request down past every excluded scheme. They are
     * public, so they can be written directly as well as through the setters.
     */
    public  static boolean                            _bGLES2_5650DIsExcludedAPriori  = false;
    public  static boolean                            _bGLES2_8880DIsExcludedAPriori  = false;
    public  static boolean                            _bGLES2_8888DIsExcludedAPriori  = false;
    
    /**
     * Null until Initialize calls CreateSystemInfoMap; it holds string copies, so later setter
     * calls are not reflected in it.
     */
    private static Map<String, String>                _mapSystemInfo               = null; 
 


 	// ... public access to sections which don't require an initialization

    private static Context getContext() {
        // Null until Initialize stores one, so the Context-based helpers fall back to their
        // defaults before then.
        return _ctx;
    }

    /**
     * Becomes true only at the end of the first Initialize and is never reset, so later Initialize
     * calls skip every probe.
     */
    public static boolean getIsInitialized() {
        return _bIsInitialized;
    }

    public static boolean getIsWantedBackCompatibilityForExternalStorage() {
        return _bIsWantedBackCompatibilityForExternalStorage;
    }
    

    // ...... access functions

    public static int getEvaluatedValue_Manufacturer() {
        return _iEvaluatedValue_Manufacturer;
    }

    /**
     * Uses the manufacturer id as a row index and returns that row's first spelling, e.g. id 7
     * returns element 0 of row 7; the catch yields "Unknown" if the id falls outside
     * MANUFACTURER_strings.
     */
    public static String getEvaluatedValue_Manufacturer_String() {
        String return_String = MANUFACTURER_UNKNOWN_string[0];
        try {
            return_String = MANUFACTURER_strings[_iEvaluatedValue_Manufacturer][0];
        }
        catch(Exception e) {}
        return return_String;
    }

    public static String getEvaluatedValue_Model_String() {
        return _sEvaluatedValue_Model;
    }

    public static int getEvaluatedValue_APIVersion() {
        return _iEvaluatedValue_APIVersion;
    }

    /**
     * Decimal text of the API level, e.g. 10 gives "10"; this is the form compared with the third
     * column of the exclusion tables.
     */
    public static String getEvaluatedValue_APIVersion_String() {
        return String.valueOf(getEvaluatedValue_APIVersion());
    }

    public static boolean getSupportsLayeredMode() {
        return _bSupportsLayeredMode;
    }

    public static boolean getHasFrontCamera() {
        return _bHasFrontCamera;
    }

    public static String getHasFrontCamera_String() {
        // Spelled out as "true" or "false" for the system map and log_listing, like the other
        // _String getters.
        return getHasFrontCamera() == true ? "true" : "false";
    }

    public static boolean getHasBackCamera() {
        return _bHasBackCamera;
    }

    public static String getHasBackCamera_String() {
        return getHasBackCamera() == true ? "true" : "false";
    }

    public static int getNumberOfCameras() {
        return _iNumberOfCameras;
    }

    public static int getNumberOfProcessorCores() {
        return _iNumberOfProcessorCores;
    }

    public static boolean getFSAAIsExcludedAPriori() {
        return _bFSAAIsExcludedAPriori;
    }

    public static String getFSAAIsExcludedAPriori_String() {
        return getFSAAIsExcludedAPriori() == true ? "true" : "false";
    }

    public static String getFSAAIsSupported_String() {
        return getFSAAIsSupported() == true ? "true" : "false";
    }

    public static boolean getFSAAIsSupported() {
        return _bFSAAIsSupported;
    }

    public static String getFSAAMax_String() {
        return String.valueOf(getFSAAMax());
    }

    public static int getFSAAMax() {
        return _iFSAAMax;
    }

    public static boolean getGLES2_5650DIsExcludedAPriori() {
        return _bGLES2_5650DIsExcludedAPriori;
    }

    public static String getGLES2_5650DIsExcludedAPriori_String() {
        return getGLES2_5650DIsExcludedAPriori() == true ? "true" : "false";
    }

    public static boolean getGLES2_8880DIsExcludedAPriori() {
        return _bGLES2_8880DIsExcludedAPriori;
    }

    public static String getGLES2_8880DIsExcludedAPriori_String() {
        return getGLES2_8880DIsExcludedAPriori() == true ? "true" : "false";
    }

    public static boolean getGLES2_8888DIsExcludedAPriori() {
        return _bGLES2_8888DIsExcludedAPriori;
    }

    public static String getGLES2_8888DIsExcludedAPriori_String() {
        return getGLES2_8888DIsExcludedAPriori() == true ? "true" : "false";
    }

    /**
     * True if any of the three GLES2 schemes is excluded; the system map and log_listing use it to
     * choose between "none" and the list of excluded names.
     */
    public static boolean getEGLSchemeExcludedAPriori() {
        return getGLES2_5650DIsExcludedAPriori() || getGLES2_8880DIsExcludedAPriori() || getGLES2_8888DIsExcludedAPriori();
    }

    public static String getEGLSchemeExcludedAPriori_String() {
        return getEGLSchemeExcludedAPriori() == true ? "true" : "false";
    }


    
    /**
     * Returns the live map, not a copy, and null before Initialize.
     */
    public static Map<String, String> getSystemInfoMap() {
        return _mapSystemInfo;
    }
    


	public static String getRawInfo_android_os_Build_BOARD() {
    	return android.os.Build.BOARD;
    }
    
    public static String getRawInfo_android_os_Build_BRAND() {
    	return android.os.Build.BRAND;
    }
    
    public static String getRawInfo_android_os_Build_CPU_ABI() {
    	return android.os.Build.CPU_ABI;
    }
    
    public static String getRawInfo_android_os_Build_DEVICE() {
    	return android.os.Build.DEVICE;
    }
    
    public static String getRawInfo_android_os_Build_DISPLAY() {
    	return android.os.Build.DISPLAY;
    }
    
    public static String getRawInfo_android_os_Build_FINGERPRINT() {
    	return android.os.Build.FINGERPRINT;
    }
    
    public static String getRawInfo_android_os_Build_HOST() {
    	return android.os.Build.HOST;
    }
    
    public static String getRawInfo_android_os_Build_ID() {
    	return android.os.Build.ID;
    }
    
    public static String getRawInfo_android_os_Build_MANUFACTURER() {
    	return android.os.Build.MANUFACTURER;
    }
    
    public static String getRawInfo_android_os_Build_MODEL() {
    	return android.os.Build.MODEL;
    }
    
    public static String getRawInfo_android_os_Build_PRODUCT() {
    	return android.os.Build.PRODUCT;
    }
    
    public static String getRawInfo_android_os_Build_TAGS() {
    	return android.os.Build.TAGS;
    }
    
    public static String getRawInfo_android_os_Build_TYPE() {
    	return android.os.Build.TYPE;
    }
    
    public static String getRawInfo_android_os_Build_USER() {
    	return android.os.Build.USER;
    }

    /**
     * Without a Context, e.g. before Initialize, returns the placeholder text. With one, a failed
     * package lookup for the app's own name becomes an unchecked RuntimeException, which
     * propagates out of CreateSystemInfoMap and so out of Initialize.
     */
    public static String getRawInfo_ApplicationInfo_sourceDir() {
    	String _return = "Unknown_sourceDir";
    	if (getContext() != null) 
    	{
    	    PackageManager pm = getContext().getPackageManager();
            ApplicationInfo ai;
            try {
                ai = pm.getApplicationInfo( getContext().getPackageName(), 0);
                _return = ai.sourceDir;
            } 
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                throw new RuntimeException("Unable to obtain application info, aborting...");
            }
    	}
    	return _return;
    }
    
    

    // hardware / software configuration decoding
    // ... helper functions
    
    private static void EvaluateManufacturer() 
    {
 	   	// Reset first so that a name found in no row leaves MANUFACTURER_UNKNOWN. The loops
 	   	// compare exactly and never break, so a spelling in a letter case not listed stays
 	   	// unknown, and if two rows shared a spelling the later row would win.
 	   	_iEvaluatedValue_Manufacturer = MANUFACTURER_UNKNOWN;
    	String _sDeviceManufacturer = getRawInfo_android_os_Build_MANUFACTURER(); 
    	for( int i_MANUFACTURER_strings = 0 ; i_MANUFACTURER_strings < MANUFACTURER_strings.length ; i_MANUFACTURER_strings++ ) {
    		for( int j_MANUFACTURER_strings = 0 ; j_MANUFACTURER_strings < MANUFACTURER_strings[i_MANUFACTURER_strings].length ; j_MANUFACTURER_strings++ ) {
    			if( _sDeviceManufacturer.equals(MANUFACTURER_strings[i_MANUFACTURER_strings][j_MANUFACTURER_strings]) ) {
       				_iEvaluatedValue_Manufacturer = MANUFACTURER_ids[i_MANUFACTURER_strings];
    			}
    		}
    	}
    }

    private static void CheckAPIVersion() 
    {
        int _iDeviceAPIVersion = android.os.Build.VERSION.SDK_INT;
        // Levels above APIVERSION_LATEST_KNOWN are reported as they are; only a level below 1
        // is reported as APIVERSION_UNKNOWN.
        if( _iDeviceAPIVersion >= 1 ) {
        	_iEvaluatedValue_APIVersion = _iDeviceAPIVersion;
        }
        else {
        	// unrecognized device API version 
        	_iEvaluatedValue_APIVersion = APIVERSION_UNKNOWN;
        }
    }

    private static void CheckLayeredModeSupport() 
    {
    	// Never resets the flag: at level 4 it keeps its default false, at level 8 it becomes
    	// true. CheckAPIVersion must run first; before it the field holds 18, which already
    	// passes.
    	if( _iEvaluatedValue_APIVersion >= APIVERSION_5 ) {
    		_bSupportsLayeredMode = true;
    	}
    }

    
    /**
     * Copied unchanged, so exclusion rows must hold the exact Build.MODEL text, including case and
     * spaces.
     */
    private static void EvaluateModel() 
    {
    	// is there anything special to know about model string, in particular whose limitations ?  
    	_sEvaluatedValue_Model = getRawInfo_android_os_Build_MODEL();
    }






    private static void CheckCamera()
    {
		// Copies the camera count and the front and back flags from tiCamera as returned, for the
		// getters and the system map.
		_iNumberOfCameras = tiCamera.getNumberOfDisponibleCameras();
		_bHasFrontCamera = tiCamera.hasFrontCamera();
		_bHasBackCamera = tiCamera.hasBackCamera();
		
    }
    
    
 
    /**
     * Returns the external storage directory when its state is MEDIA_MOUNTED, otherwise the app's
     * files directory if a Context is stored, otherwise an empty string. It needs no Initialize,
     * but before it the files-directory fallback cannot be reached.
     */
    public static String CheckExternalStorage() {
        String result = "";
        File pathway = null;

        // 1. use the external storage directory when the storage medium is mounted
        String _sExternalStorageState = Environment.getExternalStorageState();
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, a different state, so it also goes to
        // the fallback.
        if (Environment.MEDIA_MOUNTED.equals(_sExternalStorageState)) {
            pathway = Environment.getExternalStorageDirectory();
        }
        
        // 2. otherwise fall back to the application's files directory
        if ( pathway == null ) {
            if( getContext() != null ) {
            	pathway = getContext().getFilesDir();
            }
        }

        // Empty string rather than null when neither directory is available, so callers test for
        // "".
        result = (pathway != null) ? pathway.getAbsolutePath() : "";

        return result;
    }
    
    // hardware / software configuration decoding
    // ... decoding functions / static methods
    public static       void SetExclusionsAreUsed_FSAA(boolean bNewValue) {
    	_bExclusionsAreUsed_FSAA = bNewValue;
    }

    public static       void SetExclusionsAreUsed_EGLContext(boolean bNewValue) {
    	_bExclusionsAreUsed_EGLContext = bNewValue;
    }
    
    public static       boolean GetExclusionsAreUsed_FSAA() {
    	return _bExclusionsAreUsed_FSAA;
    }

    public static       boolean GetExclusionsAreUsed_EGLContext() {
    	return _bExclusionsAreUsed_EGLContext;
    }
    
    /**
     * Sets the flag even for a value of 0 or less; CheckFSAA only passes values from 32 down to 1.
     */
    public static       void EnableFSAASupportWithValue(int iNewValue) {
    	_iFSAAMax = iNewValue;
    	_bFSAAIsSupported = true;
    }
    
    public static       void DisableFSAASupport() {
    	_iFSAAMax = 0;
    	_bFSAAIsSupported = false;
    }
    
    public static       void SetFSAAIsExcludedAPriori(boolean bNewValue) {
    	_bFSAAIsExcludedAPriori = bNewValue;
    }
    
    public static       void SetGLES2_5650DSupportWithExcludedAPrioriAs(boolean bNewValue) {
    	_bGLES2_5650DIsExcludedAPriori = bNewValue;
    }
    
    public static       void SetGLES2_8880DSupportWithExcludedAPrioriAs(boolean bNewValue) {
    	_bGLES2_8880DIsExcludedAPriori = bNewValue;
    }

    public static       void SetGLES2_8888DSupportWithExcludedAPrioriAs(boolean bNewValue) {
    	_bGLES2_8888DIsExcludedAPriori = bNewValue;
    }
    
    

    /**
     * Works on the EGL default display and creates no context or surface; it only asks which
     * configs exist.
     */
    public static void CheckFSAA() 
    {
    	DisableFSAASupport();
    	boolean bEnd = false;
    	
        EGL10 egl = (EGL10)EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        egl.eglInitialize(display, null);

        // Attribute list of key/value pairs ended by EGL_NONE: sample buffers = 1 and samples = N,
        // where slot 3 holds N and is rewritten on each pass of the search.
        int[] configAttribs      = new int[5];

        configAttribs[0] = EGL10.EGL_SAMPLE_BUFFERS;
        configAttribs[1] = 1; // true
        configAttribs[2] = EGL10.EGL_SAMPLES;
        configAttribs[3] = 32;
        configAttribs[4] = EGL10.EGL_NONE;
        
		// search downwards for the highest sample count having at least one matching config
		int samples = _iFSAAMax__DEFAULT;
		// Each pass asks for at most one config with at least N samples and stops at the first N
		// that EGL matches. A device whose best config has 4 samples fails for 32 through 5 and
		// records 4; one with no multisampled config runs all 32 passes and records nothing.
		while ( samples > 0 ) {
			configAttribs[3] = samples;
			EGLConfig[] configs = new EGLConfig[1];
			int[] num_config = new int[1];
	        egl.eglChooseConfig(display, configAttribs, configs, 1, num_config);
		    if( num_config[0] >= 1 ) {
		    	// will probably work at least down to this value ...
		    	EnableFSAASupportWithValue(samples);
		    	bEnd = true;
		    	break;
		    }
			samples--;
		}

		// clean
		if( bEnd == false ) {
			// Reached only when every count from 32 to 1 failed; it repeats the reset done at the
			// start, leaving supported false and max 0.
			DisableFSAASupport();
		}
    }

    /**
     * Returns true when any table row equals the device tuple column by column, with "*" in a row
     * matching anything. The tuple and every row must have exactly ECT__IDs_count entries;
     * otherwise an error is logged and the result is false, which callers treat as not excluded.
     * An empty table also gives false.
     */
    private static boolean CheckIfDeviceIsMatchingECTLine(String[] ectEvaluations_ID_Excluded , String[][] ectEvaluations) {

    	boolean bResult = false;
    	boolean bInvalidLengthOfLine = true;

    	//
    	// 0. error checking
    	//
    	
    	if(	true
    		// ensure correctly re-structured array ; each line contains ID_Exluded
    		&&  ( ( ectEvaluations_ID_Excluded.length == ECT__IDs_count )
    			  ? true 
    			  : false
    			)
		)
    	{
    		bInvalidLengthOfLine = false;
    	}
    	else{
    		bResult           = false;
    		bInvalidLengthOfLine = true;
    	}

    	if( bInvalidLengthOfLine ){
        	Log.e(LOGTAG, "Eclusion criteria table : internal incoherency found.");
    	}

		if(    true 
    		&& bInvalidLengthOfLine == false  // if lines didn't check successfully, then don't process lines
    	)
    	{
        	// Checks every row before matching any, so one malformed row disables the whole table
        	// rather than just itself.
        	for( String[] line : ectEvaluations ) {
        		if( line.length == ECT__IDs_count ) {
        		}
        		else {
                	Log.e(LOGTAG, "Eclusion criteria table : internal incoherency found.");
        			bInvalidLengthOfLine = true;
        			bResult = false;
        			break;
        		}
        	}
    	}
    	
    	//
    	// 1. decode each line
    	//
    	
    	if(    true 
    		&& bInvalidLengthOfLine == false  // if lines didn't check successfully, then don't process lines
    	  )
    	{
    		boolean bIsDeviceMatchingCurrentLine = false;
    		for( String[] line : ectEvaluations ) {
    			// Each row starts as a match and is dropped at its first non-wildcard column that
    			// differs, using exact String.equals; a row {name, "X", "10"} against a device
    			// {name, "X", "9"} fails on column 2.
    			bIsDeviceMatchingCurrentLine = true;
    			for( int _i = 0 ; _i < ECT__IDs_count ; _i++ ) {
    				if( line[_i].equals(ECT_WildCard) ) {
    				}
    				else {
    		    		if( line[_i].equals( ectEvaluations_ID_Excluded[_i] ) ) {
    		    		}
    		    		else {
    		    			bIsDeviceMatchingCurrentLine = false;
    		    			break;
    		    		}
    				}
    			}
    			// The first matching row ends the scan; later rows are not examined.
    			if( true == bIsDeviceMatchingCurrentLine ) {
        			bResult = true;
        			break;
    			}
    			else {
    			}
    		}
    	}

    	return bResult;
    }

    
    private static void CheckIfDeviceIsExcludedFromParticularEGLContext()
    {
    	// Clears all three flags before matching, so the result reflects only the current tables
    	// even if setters ran earlier.
    	SetGLES2_5650DSupportWithExcludedAPrioriAs(false);
    	SetGLES2_8880DSupportWithExcludedAPrioriAs(false);
    	SetGLES2_8888DSupportWithExcludedAPrioriAs(false);
    	
        boolean _bIsDeviceExcluded__EGLContext5650D   = CheckIfDeviceIsExcludedFrom__generic(ECT_EGLContext__GLES2_5650D);
        boolean _bIsDeviceExcluded__EGLContext8880D   = CheckIfDeviceIsExcludedFrom__generic(ECT_EGLContext__GLES2_8880D);
        boolean _bIsDeviceExcluded__EGLContext8888D   = CheckIfDeviceIsExcludedFrom__generic(ECT_EGLContext__GLES2_8888D);
        
        if( _bIsDeviceExcluded__EGLContext5650D ) {
           	Log.i(LOGTAG, "Exclusion from GLES2_5650D support : this device is not compatible, this EGL Context scheme will be excluded for this device (by default)." );
           	SetGLES2_5650DSupportWithExcludedAPrioriAs(true);
        }
        if( _bIsDeviceExcluded__EGLContext8880D ) {
           	Log.i(LOGTAG, "Exclusion from GLES2_8880D support : this device is not compatible, this EGL Context scheme will be excluded for this device (by default)." );
        	SetGLES2_8880DSupportWithExcludedAPrioriAs(true);
        }
        if( _bIsDeviceExcluded__EGLContext8888D ) {
           	Log.i(LOGTAG, "Exclusion from GLES2_8888D support : this device is not compatible, this EGL Context scheme will be excluded for this device (by default)." );
        	SetGLES2_8888DSupportWithExcludedAPrioriAs(true);
        }
    }
    
    /**
     * Returns 0 when the device matched ECT_FSAA and the request unchanged otherwise, e.g. 4
     * becomes 0 on an excluded device and stays 4 elsewhere; it does not cap the request at
     * getFSAAMax.
     */
    public static int evaluateFSAAExclusionFor(int iRequested) {
    	return getFSAAIsExcludedAPriori() ? 0 : iRequested;
    }
    
	/**
	 * Each step can rename the request to the next lower scheme, which the following step then
	 * checks. With 8888 and 8880 excluded, "GLES2_8888D" becomes "GLES2_8880D" and then
	 * "GLES2_5650D". That is returned if 5650 is allowed, or "default" if not. Any other name,
	 * including "default", is returned unchanged.
	 */
	public static String evaluateEGLContextExclusionFor(String _sEGLSchemeRequested) {
		// CAUTION : evaluation must be made in regards of the best to the least 
		/**** first evaluation : 8888 excluded ? *****/
		if( _sEGLSchemeRequested.equals("GLES2_8888D") ) {
			if( getGLES2_8888DIsExcludedAPriori() ) {
				_sEGLSchemeRequested = "GLES2_8880D";
			}
			else {
			}
		}
		/**** second evaluation : 8880 excluded ? *****/
		if( _sEGLSchemeRequested.equals("GLES2_8880D") ) {
			if( getGLES2_8880DIsExcludedAPriori() ) {
				_sEGLSchemeRequested = "GLES2_5650D";
			}
			else {
			}
		}
		/**** third evaluation : 5650 excluded ? *****/
		if( _sEGLSchemeRequested.equals("GLES2_5650D") ) {
			if( getGLES2_5650DIsExcludedAPriori() ) {
				_sEGLSchemeRequested = "default";
			}
			else {
			}
		}
		return _sEGLSchemeRequested;
	}

	// [generix]
    // ectEvaluations values must fill the ECT__IDs_count array for each exclusion list entry, 
    //     w/ ECT allowed values for each array index ( setting undesirable entry, else returning true (to say device excluded)
    //     w/ a wildcard ('*' in the array index definition), for which values to not check / for which device attributes there is not corresponding ECT entry
    // 
    // [\generix]
    
    
    
    private static final String ECT_WildCard = "*";
    
    // table direction : should be set and read in 'vertical' / 'table' direction, and not horizontal / line direction as it is for access below 
    private static final int ECT__ID_Manufacturer = 0;
    /**
     * Column positions in each table row and in the device tuple; ECT__IDs_count must equal the
     * number of columns, or CheckIfDeviceIsMatchingECTLine rejects every table.
     */
    private static final int ECT__ID_Model        = 1;
    private static final int ECT__ID_APIVersion   = 2;
    
    private static final int ECT__IDs_count       = 3;

    /**
     * An empty table matches no device, so GLES2_5650D is never excluded and a GLES2 request never
     * ends as "default" while this table stays empty.
     */
    public static final String[][] ECT_EGLContext__GLES2_5650D = new String[][] {
    };
    
    /**
     * Rows are {manufacturer, model, API level}. The manufacturer must be element 0 of its
     * MANUFACTURER_*_string row, since the device tuple uses that spelling. The model is the exact
     * Build.MODEL text and the level a decimal string; "*" in any column matches any value.
     */
    public static final String[][] ECT_EGLContext__GLES2_8880D = new String[][] {
  		   { MANUFACTURER_HTC_string[0]       , "ADR6300"                      , String.valueOf(APIVERSION_8)  } ,
    };
    
    public static final String[][] ECT_EGLContext__GLES2_8888D = new String[][] {
		   { MANUFACTURER_MOTOROLA_string[0]  , "Droid"                        , String.valueOf(APIVERSION_8)  } ,
    };

    /**
     * A device is excluded only when all three columns match, so the same model at an API level
     * other than the one listed keeps multisampling allowed.
     */
    public static final String[][] ECT_FSAA                    = new String[][] {
		   { MANUFACTURER_SAMSUNG_string[0]   , "GT-P1000"                     , String.valueOf(APIVERSION_8)  } ,
   		   { MANUFACTURER_MOTOROLA_string[0]  , "Droid"                        , String.valueOf(APIVERSION_8)  } ,
   		   { MANUFACTURER_MOTOROLA_string[0]  , "DROID2 GLOBAL"                , String.valueOf(APIVERSION_10) } ,
		   { MANUFACTURER_SAMSUNG_string[0]   , "GT-I9000"                     , String.valueOf(APIVERSION_8)  } ,
   		   { MANUFACTURER_SAMSUNG_string[0]   , "GT-I9001"                     , String.valueOf(APIVERSION_10) } ,
   		   { MANUFACTURER_HTC_string[0]       , "HTC_Flyer_P512_NA"            , String.valueOf(APIVERSION_13) } ,
   		   { MANUFACTURER_SAMSUNG_string[0]   , "Nexus S"                      , String.valueOf(APIVERSION_10) } ,
    };
    
    /**
     * Builds the device tuple from the evaluated values, so manufacturer, model and API level must
     * be evaluated first; before that the tuple would be {"Unknown", "Unknown", "18"}.
     */
    private static boolean CheckIfDeviceIsExcludedFrom__generic( String[][] array_of_ectExclusions_used) {
    	boolean bIsDeviceExcludedFrom__generic = false;

        // 0. construct ectEvaluations_ID_Excluded
        String[] ectEvaluations_ID_Excluded = new String[ECT__IDs_count];
        for( int _i = 0 ; _i < ECT__IDs_count ; _i++ ) {
            // Every slot is overwritten below, so the wildcard fill only shows through for a
            // column that gets no assignment.
            ectEvaluations_ID_Excluded[_i]         = ECT_WildCard;
        }
        
        ectEvaluations_ID_Excluded[ECT__ID_Manufacturer] = getEvaluatedValue_Manufacturer_String();
        ectEvaluations_ID_Excluded[ECT__ID_Model]        = getEvaluatedValue_Model_String();
        ectEvaluations_ID_Excluded[ECT__ID_APIVersion]   = getEvaluatedValue_APIVersion_String();
        
        // decode ectEvaluations values  
        bIsDeviceExcludedFrom__generic = CheckIfDeviceIsMatchingECTLine(ectEvaluations_ID_Excluded, 
        													array_of_ectExclusions_used);

    	return bIsDeviceExcludedFrom__generic;
    }

    
    





    
    private static void CheckIfDeviceIsExcludedFromFSAAActivation()
    {
        boolean _bIsDeviceExcludedFSAA   = CheckIfDeviceIsExcludedFrom__generic(ECT_FSAA);
        
        // Only ever sets the flag to true; Initialize clears it beforehand, so a non-matching
        // device keeps false.
        if( _bIsDeviceExcludedFSAA ) {
           	Log.i(LOGTAG, "Exclusion from FSAA support : this device is not compatible, FSAA support will be excluded for this device (by default)." );
        	SetFSAAIsExcludedAPriori(true);
        }
    }
    
    // processor cores
    
    private static void CheckNumberOfProcessorCores() 
    {
    	// Reset to the floor before reading, so the result is at least 1 even when both files
    	// fail.
    	_iNumberOfProcessorCores = 1;
    	
    	Map<e_CPUs_indices,String> mapSysfsPath = new HashMap<e_CPUs_indices, String>();
    	mapSysfsPath.put(e_CPUs_indices.CPUs_PRESENT                 , "/sys/devices/system/cpu/present"     );
    	mapSysfsPath.put(e_CPUs_indices.CPUs_POSSIBLE                , "/sys/devices/system/cpu/possible"    );
    	
    	Map<e_CPUs_indices,String> mapSysfsContent = new HashMap<e_CPUs_indices, String>();
		// Reads only the first line of each file; a failed open or read is logged and stored as an
		// empty string, which then fails to parse in the second loop and is skipped.
		for( e_CPUs_indices _cpus : e_CPUs_indices.values() ) {
	    	String sSysfsPath = mapSysfsPath.get(_cpus);
	    	Log.i(LOGTAG, "CheckNumberOfProcessorCores : Checking  " + sSysfsPath        );
	    	String sSysfsContent = "";
	    	FileInputStream fstream;
			try {
				fstream = new FileInputStream(sSysfsPath);
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				sSysfsContent = br.readLine();
				in.close();
			} 
			catch(Exception e) {
		    	Log.i(LOGTAG, "CheckNumberOfProcessorCores : Exception when checking " + sSysfsPath + " : " + e.getMessage() );
			} 
			mapSysfsContent.put(_cpus, sSysfsContent);
	    	Log.i(LOGTAG, "CheckNumberOfProcessorCores : Content : " + mapSysfsContent.get(_cpus) );
		}

		for( e_CPUs_indices _cpus : e_CPUs_indices.values() ) {
			String sCPU_CoreContent = mapSysfsContent.get(_cpus);
			try {
				// Range text "a-b" counts b - a + 1 cores, so "0-3" gives 4; single text is parsed
				// as a number, so "0" gives 0 and the floor of 1 stands. A null line or text the
				// parser rejects, such as "0-3,5", throws and is logged without changing the
				// count.
				int iCoresCount;
				// range or single ?
				if( sCPU_CoreContent.contains("-") ) {
					// range form : "0-3"
					String[] sIndices = sCPU_CoreContent.split("-");
					iCoresCount = Integer.valueOf(sIndices[1]) - Integer.valueOf(sIndices[0]) + 1;
				}
				else {
					// single form : "0"
					iCoresCount = Integer.valueOf(sCPU_CoreContent);
				}
				// Takes the larger of the present and possible counts, so a core listed in either
				// file is counted.
				_iNumberOfProcessorCores = Math.max(_iNumberOfProcessorCores,iCoresCount);
			}
			catch(Exception e) {
		    	Log.i(LOGTAG, "CheckNumberOfProcessorCores : Exception when decoding (" + sCPU_CoreContent + ") : " + e.getMessage() );
			} 
		}
    	
		Log.i(LOGTAG, "CheckNumberOfProcessorCores : Retained count : " + _iNumberOfProcessorCores );
    }
    
    
    
    
    // system information map

    private static void CreateSystemInfoMap()
    {
    	
    	// Builds a fresh map of string snapshots; Initialize runs it after every probe and
    	// exclusion check and before setting the initialized flag.
    	_mapSystemInfo = new HashMap<String,String>();

    	_mapSystemInfo.put("system-name"                             , "android");
    	_mapSystemInfo.put("android-api-version"                     , getEvaluatedValue_APIVersion_String());
    	_mapSystemInfo.put("device-manufacturer"                     , getEvaluatedValue_Manufacturer_String());
    	_mapSystemInfo.put("device-model"                            , getEvaluatedValue_Model_String());
    	_mapSystemInfo.put("number-of-processor-cores"               , String.valueOf(getNumberOfProcessorCores()));
    	_mapSystemInfo.put("number-of-cameras"                       , String.valueOf(getNumberOfCameras()));
    	_mapSystemInfo.put("has-front-camera"                        , getHasFrontCamera_String());
    	_mapSystemInfo.put("has-back-camera"                         , getHasBackCamera_String());
    	_mapSystemInfo.put("fsaa-is-supported"                       , getFSAAIsSupported_String());
    	_mapSystemInfo.put("fsaa-max-value-allowed"                  , getFSAAMax_String());
    	_mapSystemInfo.put("a-priori-exclusion-on-fsaa-support"      , getFSAAIsExcludedAPriori_String());
    	_mapSystemInfo.put("a-priori-exclusion-on-egl-schemes"       , getEGLSchemeExcludedAPriori_String());
    	// Joins the excluded names, each followed by ";", e.g. "GLES2_8880D;GLES2_8888D;" when
    	// those two are excluded, or gives "none" when none are.
    	_mapSystemInfo.put("a-priori-excluded-egl-schemes"           , (getEGLSchemeExcludedAPriori() ? (getGLES2_5650DIsExcludedAPriori() ? "GLES2_5650D;" : "") + (getGLES2_8880DIsExcludedAPriori() ? "GLES2_8880D;" : "") + (getGLES2_8888DIsExcludedAPriori() ? "GLES2_8888D;" : "") : "none"));
    	_mapSystemInfo.put("android.os.Build.BOARD"                  , getRawInfo_android_os_Build_BOARD());
    	_mapSystemInfo.put("android.os.Build.BRAND"                  , getRawInfo_android_os_Build_BRAND());
    	_mapSystemInfo.put("android.os.Build.CPU_ABI"                , getRawInfo_android_os_Build_CPU_ABI());
    	_mapSystemInfo.put("android.os.Build.DEVICE"                 , getRawInfo_android_os_Build_DEVICE());
    	_mapSystemInfo.put("android.os.Build.DISPLAY"                , getRawInfo_android_os_Build_DISPLAY());
    	_mapSystemInfo.put("android.os.Build.FINGERPRINT"            , getRawInfo_android_os_Build_FINGERPRINT());
    	_mapSystemInfo.put("android.os.Build.HOST"                   , getRawInfo_android_os_Build_HOST());
    	_mapSystemInfo.put("android.os.Build.ID"                     , getRawInfo_android_os_Build_ID());
    	_mapSystemInfo.put("android.os.Build.MANUFACTURER"           , getRawInfo_android_os_Build_MANUFACTURER());
    	_mapSystemInfo.put("android.os.Build.MODEL"                  , getRawInfo_android_os_Build_MODEL());
    	_mapSystemInfo.put("android.os.Build.PRODUCT"                , getRawInfo_android_os_Build_PRODUCT());
    	_mapSystemInfo.put("android.os.Build.TAGS"                   , getRawInfo_android_os_Build_TAGS());
    	_mapSystemInfo.put("android.os.Build.TYPE"                   , getRawInfo_android_os_Build_TYPE());
    	_mapSystemInfo.put("android.os.Build.USER"                   , getRawInfo_android_os_Build_USER());
    	// getRawInfo_ApplicationInfo_sourceDir can throw if the package lookup fails, which leaves
    	// Initialize unfinished with the initialized flag still false.
    	_mapSystemInfo.put("ApplicationInfo.sourceDir"               , getRawInfo_ApplicationInfo_sourceDir());
    }
    
    public static void Initialize(Context ctx)
    {
    	// Replaced on every call, including after initialization, so the Context-based helpers use
    	// the latest one.
    	_ctx = ctx;

    	// initialize and fill all sections
        if( false == _bIsInitialized ) {
            EvaluateManufacturer();
            EvaluateModel();
            CheckAPIVersion();
	        CheckLayeredModeSupport();
            CheckCamera();
            CheckNumberOfProcessorCores();
            
            // reset a priori exclusions
            SetFSAAIsExcludedAPriori(false);
            SetGLES2_5650DSupportWithExcludedAPrioriAs(false);
            SetGLES2_8880DSupportWithExcludedAPrioriAs(false);
            SetGLES2_8888DSupportWithExcludedAPrioriAs(false);
            
            // enable / allow the use of exclusions 
            SetExclusionsAreUsed_FSAA(true);
            SetExclusionsAreUsed_EGLContext(true);
            
            // cross / verify with exclusions tables (good / bad device configuration)
        	CheckFSAA();
	        CheckIfDeviceIsExcludedFromFSAAActivation();
            CheckIfDeviceIsExcludedFromParticularEGLContext();
            
            CreateSystemInfoMap();

            // set the initialized flag
            _bIsInitialized = true;
            
	        // Runs after the flag is set, because log_listing prints only a warning while the flag
	        // is false.
	        log_listing();
        }
    }    

    /**
     * Compares the id rather than a spelling, and the model exactly; before Initialize only
     * (MANUFACTURER_UNKNOWN, "Unknown") matches.
     */
    public static boolean isActualDeviceOf(int deviceManufacturerType , String deviceModelType) {
    	return getEvaluatedValue_Manufacturer() == deviceManufacturerType
    			&& getEvaluatedValue_Model_String().equals(deviceModelType)
    			;
    }
    
    
    public static void log_listing() {

    	if (_log_enabled) {
            if( ! _bIsInitialized ) {
            	Log.i(LOGTAG, "HW / SW info not yet intialized. Thus, can't make listing." );
            }
            else {
    	    	Log.i(LOGTAG, "Listing system information:");
    	    	Log.i(LOGTAG, "    Android API version             = " + getEvaluatedValue_APIVersion_String());
    	    	// Appends the raw Build.MANUFACTURER in parentheses when it differs from the
    	    	// canonical spelling, e.g. a second spelling of a row, or an unmatched name
    	    	// printed after "Unknown".
    	    	Log.i(LOGTAG, "    Device Manufacturer             = " + getEvaluatedValue_Manufacturer_String() + (getEvaluatedValue_Manufacturer_String().equals( getRawInfo_android_os_Build_MANUFACTURER() )          ? "" : "(" + getRawInfo_android_os_Build_MANUFACTURER()     + ")"));
    	    	// After EvaluateModel the two values are equal, so the raw model appears in
    	    	// parentheses only if the public field was changed since.
    	    	Log.i(LOGTAG, "    Device Model                    = " + getEvaluatedValue_Model_String()        + (getEvaluatedValue_Model_String().equals(        getRawInfo_android_os_Build_MODEL() )                 ? "" : "(" + getRawInfo_android_os_Build_MODEL() + ")"));
    	    	Log.i(LOGTAG, "    Number Of Processor Cores       = " + String.valueOf(getNumberOfProcessorCores()));
    	    	Log.i(LOGTAG, "    Number Of Cameras               = " + String.valueOf(getNumberOfCameras()));
    	    	Log.i(LOGTAG, "    Has Front Camera                = " + getHasFrontCamera_String());
    	    	Log.i(LOGTAG, "    Has Back Camera                 = " + getHasBackCamera_String());
    	    	Log.i(LOGTAG, "    FSAA is supported               = " + getFSAAIsSupported_String());
    	    	Log.i(LOGTAG, "    FSAA max value                  = " + getFSAAMax_String());
    	    	Log.i(LOGTAG, "    A priori exclusion on FSAA support = " + getFSAAIsExcludedAPriori_String());
    	    	Log.i(LOGTAG, "    A priori exclusion on EGL schemes  = " + getEGLSchemeExcludedAPriori_String());
    	    	Log.i(LOGTAG, "    A priori excluded EGL schemes are  = " + (getEGLSchemeExcludedAPriori() ? (getGLES2_5650DIsExcludedAPriori() ? "GLES2_5650D;" : "") + (getGLES2_8880DIsExcludedAPriori() ? "GLES2_8880D;" : "") + (getGLES2_8888DIsExcludedAPriori() ? "GLES2_8888D;" : "") : "none"));
                // Iterates a HashMap, so entries appear in no fixed order.
                for (Map.Entry<String, String> entry : getSystemInfoMap().entrySet()) {
                	Log.i(LOGTAG, "    " + entry.getKey() + "=" + entry.getValue());
                }
    	    	Log.i(LOGTAG, "Lising system information: done." );
            }
    	}
    }
    
    
    /**
     * Needs a GL10 used on a thread with a current context. Returns false when the renderer name
     * contains "PixelFlinger", which the code treats as software rendering with no GPU, and true
     * for any other name.
     */
    public static boolean check_gpu (GL10 gl) {
		boolean _return = true;
		String renderer = gl.glGetString(GL10.GL_RENDERER);
		Log.i("INFO", "tiHwSwInfo : GL10 : extensions " + renderer);
		if (renderer.contains("PixelFlinger")) {
			Log.e("ERROR", "tiHwSwInfo: no GPU detected (GL_RENDERER is PixelFlinger), can not be render fast 3D, leaving.");
			_return = false;
		}
		return _return;
	}


}

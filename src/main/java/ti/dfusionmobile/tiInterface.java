/*
 * Java side of a native library's JNI bridge, kept as one lazily created object. Its constructor
 * loads the library and creates a shared ReentrantLock. It then calls nearly all natives once on
 * instance 1 with placeholder arguments to check that they link, and globally initializes instance
 * 0, first setting a user data directory under external storage unless tiHwSwInfo asks for back
 * compatibility. Each public SDK_ method takes the lock, makes one native call with instance ID 0,
 * and releases the lock, so native calls from different threads run one at a time. finalize closes
 * instance 0 if it is open and then terminates it.
 */
package ti.dfusionmobile;

import android.util.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ti.dfusionmobile.hwswinfo.tiHwSwInfo;

public class tiInterface{
    /**
     * Screen codes start at 90 degrees while the camera codes below start at 0 degrees, so one
     * number means different angles in the two sets: 1 is 90 degrees for the screen but 0 degrees
     * for the camera.
     */
    public static final int SCREEN_ORIENTATION_UNDEFINED                = 0;
    public static final int SCREEN_ORIENTATION_90_DEG                   = 1;
    public static final int SCREEN_ORIENTATION_0_DEG                    = 2;
    public static final int SCREEN_ORIENTATION_270_DEG                  = 3;
    public static final int SCREEN_ORIENTATION_180_DEG                  = 4;
                                                                        
    public static final int CAMERA_ORIENTATION_UNDEFINED                = 0;
    public static final int CAMERA_ORIENTATION_0_DEG                    = 1;
    public static final int CAMERA_ORIENTATION_90_DEG                   = 2;
    public static final int CAMERA_ORIENTATION_180_DEG                  = 3;
    public static final int CAMERA_ORIENTATION_270_DEG                  = 4;
    
    /**
     * Every native takes the instance ID first. The public wrappers always pass 0, and the
     * integrity check in the constructor passes 1.
     */
    private native boolean JNIglobalInitialize                   (int instanceID);
    private native void JNIglobalSetCustomUserAppDataDirectory   (int instanceID, String a_androidUserAppDataDirectory);
    private native void JNIglobalTerminate                       (int instanceID);

    private native String JNIinstanceGetVersion                  (int instanceID);
    private native boolean JNIinstanceOpen                       (int instanceID, int a_device_index);
    private native boolean JNIinstanceSetSaasAuthorization       (int instanceID, int a_project_ID, String a_authorization_key);
    private native String JNIinstanceGetSaasSignature             (int instanceID, String challenge_string);
    private native void JNIinstanceClose                         (int instanceID);
    private native boolean JNIinstanceIsOpened                   (int instanceID);
    private native void JNIinstanceSetCustom                     (int instanceID, String parameters);
    private native boolean JNIinstanceUnload                     (int instanceID);
    private native boolean JNIinstanceLoad                       (int instanceID, String aAndroidAssetPath, String aApplicationConfig);
    private native void JNIinstanceRenderingResize               (int instanceID, int a_left, int a_bottom, int a_width, int a_height);
    private native void JNIinstanceRenderingRender               (int instanceID);
    private native void JNIinstanceNotifyScreenOrientation       (int instanceID, int screenOrientation);
    private native void JNIinstanceNotifyCameraOrientation       (int instanceID, int cameraOrientation);
    private native int JNIinstanceVideocaptureGetFrameROIx       (int instanceID);
    private native int JNIinstanceVideocaptureGetFrameROIy       (int instanceID);
    private native int JNIinstanceVideocaptureGetFrameROIwidth   (int instanceID);
    private native int JNIinstanceVideocaptureGetFrameROIheight  (int instanceID);
    private native int JNIinstanceVideocaptureGetWidth           (int instanceID);
    private native int JNIinstanceVideocaptureGetHeight          (int instanceID);
    private native int JNIinstanceVideocaptureGetFPS             (int instanceID);
    private native int JNIinstanceVideocaptureGetAndroidPixelFormat  (int instanceID);
    private native boolean JNIinstanceVideocaptureIsUsingFrontCamera (int instanceID);
    /**
     * The frame goes over as a raw byte array with its dimensions, row stride and pixel format
     * codes; nothing in this class inspects it before the native call.
     */
    private native void JNIinstanceVideocapturePushNewFrame          (int instanceID, byte []frameBytesBuffers, int width, int height, int rowBytes, int byteWidth, int androidPixelFormat,
                                                                             int iOSPixelFormatWidth, int iOSPixelFormatHeight);
    private native void JNIinstanceRegisterSoundManager              (int instanceID, Object soundManager, String name);
    private native boolean JNIinstanceRegisterLicenseNotification    (int instanceID, Object fLisenser, String leaseAccessor, String methodName);
    private native void JNIinstanceRegisterInputManager              (int instanceID, Object inputManager, String className);
    private native void JNIinstanceInputKeyboardAddEvent             (int instanceID, int rawKey, int action);
    private native void JNIinstanceInputTouchAddEvent                (int instanceID, int action, int pointerId, float x, float y);
    private native void JNIinstanceInputLocationAddEvent             (int instanceID, double locationTime, float longitude, float latitude, float altitude, float horizontalAccuracy, float verticalAccuracy, float speed, float bearing);
    private native void JNIinstanceInputAccelAddEvent                (int instanceID, float x, float y, float z);
    private native void JNIinstanceInputCompassAddEvent              (int instanceID, float x, float y, float z);
    private native void JNIinstanceInputGyroscopeAddEvent            (int instanceID, float x, float y, float z);
    private native void JNIinstanceInputMotionAddEvent               (int instanceID, float accelX, float accelY, float accelZ, float gyroX, float gyroY, float gyroZ, float compassX, float compassY, float compassZ);
    /**
     * Command arguments travel as Object[]; SDK_instanceEnqueueCommand hands over a String[],
     * which Java array covariance allows.
     */
    private native boolean JNIinstanceEnqueueCommand                 (int instanceID, String command, Object[] args);
    private native boolean JNIinstanceRegisterAppFunction            (int instanceID, String aRegisteredName, Object aObjectWithFunction, String aMethodName);
    private native boolean JNIinstanceRegisterSystemInfo             (int instanceID, String aPath, String aValue);
    private native void JNIinstanceRegisterDownloadManager           (int instanceID, Object aDownloadCore, String aSessionID);
    private native void JNIinstanceSendDataToDownloadManager         (int instanceID, int aDownloadID, byte [] aLoadedData, int aLength);
    private native void JNIinstanceNotifyStartedDownload             (int instanceID, int aDownloadID, int aRequestedLength);
    private native void JNIinstanceNotifyProgressDownload            (int instanceID, int aDownloadID, int aBytesReceivedSinceLastIndicationPing);
    private native void JNIinstanceNotifyFailedDownload              (int instanceID, int aDownloadID, int aErrorCode);
    private native void JNIinstanceNotifyFinishedDownload            (int instanceID, int aDownloadID, int aFinishedDownloadLength);
    private native void JNIinstanceNotifyCanceledDownload            (int instanceID, int aDownloadID, int aTerminalMessage);
    private native void JNIinstanceNotifyHardwareIDs                 (int instanceID, String hwID, String rawHwID);
    private native void JNIinstanceNotifyCachedFileContent           (int instanceID, String fileContent);

    // Only one instance is allowed
    private static tiInterface _instance=null;
    /**
     * Set only by loadLibrary, and only after System.loadLibrary succeeds; finalize skips all
     * native cleanup while it is false.
     */
    private static boolean _libraryLoaded=false;
    private static final String LOGTAG = tiInterface.class.getName();
    /**
     * Created by the constructor and set back to null by finalize, so getLock returns null before
     * the first getInstance and after finalization.
     */
    private static Lock _lock = null;
      
	/**
	 * Static synchronized, so two threads calling at once cannot both construct. The first call
	 * performs the library load, the integrity check and global initialization, and blocks for as
	 * long as those take.
	 */
	public synchronized static tiInterface getInstance() {
	    if (_instance==null) {
	        _instance = new tiInterface();
	    }
	    return _instance;
	}
	
	/**
	 * True once getInstance has stored an object. It does not report whether the library loaded or
	 * initialization succeeded, because the constructor catches and only logs exceptions and link
	 * errors.
	 */
	public static boolean isReady() {
        if (_instance!=null) return true;
        return false;
	}
	
	/**
	 * The lock is reentrant, so a thread holding it can still call the SDK_ wrappers. This lets a
	 * caller group several calls so that no other wrapper call runs between them.
	 */
	public static Lock getLock() {
	    return _lock;
	}
	    
    private tiInterface() {
        if (!_libraryLoaded) {
            loadLibrary();
        }

        // Created before the integrity check because both the check and global initialization run
        // under it.
        _lock = new ReentrantLock();
        
        boolean interfaceWorks = false;
        Log.i(LOGTAG, "Checking interface integrity");
        // Calls each native below once on instance 1 with placeholder arguments. interfaceWorks
        // becomes true only when the whole sequence returns without an Exception or a link error.
        try {
            // The lock is taken inside the try and released in finally, so it is freed even when a
            // native call throws or fails to link.
            _lock.lock();
            // The probe uses instance 1, while all later work uses instance 0.
            JNIglobalInitialize                     (1);
            JNIglobalTerminate                      (1);
            
            JNIglobalSetCustomUserAppDataDirectory  (1, "");
            
            JNIinstanceGetVersion                   (1);
            JNIinstanceOpen                         (1, 0);
            JNIinstanceClose                        (1);
            JNIinstanceIsOpened                     (1);
            JNIinstanceSetCustom                    (1, "");
    
            JNIinstanceUnload                       (1);
            // The placeholder arguments are empty strings, the text "null", zeros and null
            // references; the natives are called only to see that they link and return.
            JNIinstanceLoad                         (1, "null", "null");
            JNIinstanceRenderingResize              (1, 0, 0, 0, 0);
            JNIinstanceRenderingRender              (1);
            JNIinstanceNotifyScreenOrientation      (1, 0);
            JNIinstanceNotifyCameraOrientation      (1, 0);
            JNIinstanceVideocaptureGetFrameROIx     (1);
            JNIinstanceVideocaptureGetFrameROIy     (1);
            JNIinstanceVideocaptureGetFrameROIwidth (1);
            JNIinstanceVideocaptureGetFrameROIheight(1);
            JNIinstanceVideocaptureGetWidth         (1);
            JNIinstanceVideocaptureGetHeight        (1);
            JNIinstanceVideocaptureGetFPS           (1);
            JNIinstanceVideocaptureGetAndroidPixelFormat    (1);
            JNIinstanceVideocaptureIsUsingFrontCamera       (1);
            JNIinstanceVideocapturePushNewFrame             (1, null, 0, 0, 0, 0, 0, 0, 0);
            
            JNIinstanceRegisterSoundManager         (1, null, "");
            JNIinstanceRegisterLicenseNotification  (1, null, "", "");

            //Input
            JNIinstanceRegisterInputManager         (1, null, "null");
            JNIinstanceInputKeyboardAddEvent        (1, 1, 1);
            JNIinstanceInputTouchAddEvent           (1, 0, 0, 0, 0);
            JNIinstanceInputLocationAddEvent        (1, 0.0, 0, 0, 0, 0, 0, 0, 0);
            JNIinstanceInputAccelAddEvent           (1, 1, 0, 0);
            JNIinstanceInputCompassAddEvent         (1, 1, 0, 0);
            JNIinstanceInputGyroscopeAddEvent       (1, 1, 0, 0);
            JNIinstanceInputMotionAddEvent          (1, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            
            //Scripting
            JNIinstanceEnqueueCommand               (1, "null", null);
            JNIinstanceRegisterAppFunction          (1, "null", null, "null");
            JNIinstanceRegisterSystemInfo           (1, "null", "null");
            
            //Download
            JNIinstanceRegisterDownloadManager      (1, null, "null");
            JNIinstanceSendDataToDownloadManager    (1, 0, null, 0);
            JNIinstanceNotifyStartedDownload        (1, 0, 0);
            JNIinstanceNotifyProgressDownload       (1, 0, 0);
            JNIinstanceNotifyFailedDownload         (1, 0, 0);
            JNIinstanceNotifyFinishedDownload       (1, 0, 0);
            JNIinstanceNotifyCanceledDownload       (1, 0, 0);
            JNIinstanceNotifyHardwareIDs            (1, "null", "null");
            JNIinstanceNotifyCachedFileContent      (1, "null");
                
            interfaceWorks = true;
		}
        catch (Exception | UnsatisfiedLinkError e) {
            // A failed load in loadLibrary surfaces here as an UnsatisfiedLinkError on the first
            // native call. Global initialization below still runs.
            Log.e(LOGTAG, "ERROR: AndroidAR2 SDK JNI tiInterface is broken.");
            interfaceWorks = false;
        }
        finally {
            _lock.unlock();
        }
        // The outcome is only logged; neither result flag is kept once the constructor returns.
        if (interfaceWorks) {
            Log.i(LOGTAG, "Checking interface integrity: success");
        }
        
        boolean initializeWorks = false;
        Log.i(LOGTAG, "Global Initialization");
        try {
            _lock.lock();
            // With back compatibility off, the external storage path is looked up and its "ti"
            // subdirectory is set for instance 0 before JNIglobalInitialize(0), so the directory
            // is in place when initialization runs. For example, a path of /sdcard becomes
            // /sdcard/ti. With back compatibility on, initialization runs without a directory set
            // here.
            if (!tiHwSwInfo.getIsWantedBackCompatibilityForExternalStorage()) {
                //1. Checking ExternalStorage before any Storage
                String externalStoragePath = tiHwSwInfo.CheckExternalStorage();
                    
                //2. Setup path to Eesaas data
                JNIglobalSetCustomUserAppDataDirectory(0, externalStoragePath+"/ti");
            }
            
            //3. Launch init
            JNIglobalInitialize(0);
                
            initializeWorks = true;
        }
        catch (Exception | UnsatisfiedLinkError e) {
            // Covers a throwing storage lookup as well as a failed initialization, since both run
            // in the same try.
            Log.e(LOGTAG, "WARNING: Exception");
            initializeWorks = false;
        }
        finally {
            _lock.unlock();
        }
        if (initializeWorks) {
            Log.i(LOGTAG, "Global Initialization: success");
        }
    }

    /**
     * The static _instance field keeps the object reachable, so the collector calls this only
     * after that reference is gone.
     */
    @Override
    protected void finalize() throws Throwable {
        // Native cleanup, clearing the lock and the call to super.finalize all depend on the
        // library having loaded; otherwise the method does nothing.
        if (_libraryLoaded) {
            boolean combinedResult = true;
            try {
                Log.i(LOGTAG, "AndroidAR2 tiInterface finalization");
                // Instance 0 is closed before the global terminate, and only if it reports being
                // open.
                if (JNIinstanceIsOpened(0))JNIinstanceClose(0);
               
                Log.i(LOGTAG, "Call global terminate");
                JNIglobalTerminate(0);
            }
            catch (Exception e) {
                // Only Exception is caught here, unlike the constructor, so an
                // UnsatisfiedLinkError leaves the method before _lock is cleared.
                Log.e(LOGTAG, "WARNING: Exception");
                combinedResult = false;
            }
                
            if (combinedResult) {
                Log.i(LOGTAG, "AndroidAR2 tiInterface finalization: success");
            }
               
            _lock = null;
            super.finalize();
        }
    }
        
    /**
     * Catches only UnsatisfiedLinkError and does not rethrow it, so the constructor carries on and
     * the failure shows up in the integrity check.
     */
    private static void loadLibrary() {
        boolean success = true;
        try {
            Log.i("tiInterface", "Trying to load libtiAndroidAR2.so");
            System.loadLibrary("tiAndroidAR2");
            _libraryLoaded = true;
        }
        catch (UnsatisfiedLinkError ule) {
            Log.e("tiInterface", "WARNING: Could not load libtiAndroidAR2.so: " + ule);
            success = false;
        }

        if (success) {
            Log.i("tiInterface", "Loaded : libtiAndroidAR2.so");
        }
    }
        
    /**
     * Maps the SCREEN_ORIENTATION_ codes to text; 0 and any value outside 1 to 4 give "UNDEFINED".
     * For example, 3 gives "270 DEG".
     */
    public static String getScreenOrientationAsString(int n){
        String r;
        switch (n) {
            case SCREEN_ORIENTATION_90_DEG: r="90 DEG";break;
            case SCREEN_ORIENTATION_0_DEG: r="0 DEG";break;
            case SCREEN_ORIENTATION_270_DEG: r="270 DEG";break;
            case SCREEN_ORIENTATION_180_DEG: r="180 DEG";break;
            default: r="UNDEFINED";
        }
        return r;
    }
        
    /**
     * Maps the camera codes, whose numbering differs from the screen codes: 3 gives "180 DEG" here
     * but "270 DEG" for the screen.
     */
    public static String getCameraOrientationAsString(int n){
        String r;
        switch (n) {
            case CAMERA_ORIENTATION_0_DEG: r="0 DEG";break;
            case CAMERA_ORIENTATION_90_DEG: r="90 DEG";break;
            case CAMERA_ORIENTATION_180_DEG: r="180 DEG";break;
            case CAMERA_ORIENTATION_270_DEG: r="270 DEG";break;
            default: r="UNDEFINED";
        }
        return r;
    }      

        
        // ------------------------------------------------------------------------
        // public methods (interface)
        // ------------------------------------------------------------------------
        
    public void SDK_globalSetCustomUserAppDataDirectory(String a_androidUserAppDataDirectory){
        // Sets the directory for instance 0 at any time after construction. The constructor sets
        // it only before global initialization, and only when back compatibility is off.
        _lock.lock();
        JNIglobalSetCustomUserAppDataDirectory(0, a_androidUserAppDataDirectory);
        _lock.unlock();
    }

    /**
     * The result is held in a local so the lock is released before returning; every
     * value-returning wrapper below follows the same order.
     */
    public String SDK_instanceGetVersion(){
        _lock.lock();
        String v = JNIinstanceGetVersion(0);
        _lock.unlock();
        return v;
    }

    /**
     * Only the lock orders these calls, as for the other wrappers: an instance monitor taken on top
     * of it would deadlock against a thread that holds the lock (getLock) and calls one of them.
     */
    public boolean SDK_instanceOpen(int a_device_index){
        _lock.lock();
        boolean b = JNIinstanceOpen(0, a_device_index);
        _lock.unlock();
        return b;
    }
    
    /**
     * Synchronized as well as locked: the caller first takes this object's monitor, then the
     * shared lock.
     */
    synchronized public boolean SDK_instanceSetSaasAuthorization(int a_project_ID, String a_authorization_key) {
        _lock.lock();
        boolean b = JNIinstanceSetSaasAuthorization(0, a_project_ID, a_authorization_key);
        _lock.unlock();
        return b;
    }

    /**
     * Same double acquisition as SDK_instanceSetSaasAuthorization. These two natives are the only
     * ones the constructor's integrity check does not call, so a link error in them would surface
     * on this call instead.
     */
    synchronized public String SDK_instanceGetSaasSignature(String challenge_string) {
        _lock.lock();
        String b = JNIinstanceGetSaasSignature(0, challenge_string);
        _lock.unlock();
        return b;
    }

    /**
     * finalize also closes instance 0 if it is still open at that point.
     */
    public void SDK_instanceClose(){
        _lock.lock();
        JNIinstanceClose(0);
        _lock.unlock();
    }

    /**
     * finalize uses the same native check to decide whether to close.
     */
    public boolean SDK_instanceIsOpened(){
        _lock.lock();
        boolean b = JNIinstanceIsOpened(0);
        _lock.unlock();
        return b;
    }
            
    public void SDK_instanceSetCustom(String parameters){
        _lock.lock();
        JNIinstanceSetCustom(0, parameters);
        _lock.unlock();
    }
        

    /**
     * The native boolean is passed through unchanged, as with SDK_instanceLoad below.
     */
    public boolean SDK_instanceUnload(){
        _lock.lock();
        boolean b = JNIinstanceUnload(0);
        _lock.unlock();
        return b;
    }

    public boolean SDK_instanceLoad(String aAndroidAssetPath, String aApplicationConfig){
        _lock.lock();
        boolean b = JNIinstanceLoad(0, aAndroidAssetPath, aApplicationConfig);
        _lock.unlock();
        return b;
    }


    /**
     * The arguments reach the native unchanged; the integrity check passed all zeros.
     */
    public void SDK_instanceRenderingResize(int a_left, int a_bottom, int a_width, int a_height) {
        _lock.lock();
        JNIinstanceRenderingResize(0, a_left, a_bottom, a_width, a_height);
        _lock.unlock();
    }

    /**
     * The shared lock is held for the whole native render call, so any other wrapper call waits
     * until it returns.
     */
    public void SDK_instanceRenderingRender(){
        _lock.lock();
        JNIinstanceRenderingRender(0);
        _lock.unlock();
    }

    /**
     * Expects one of the SCREEN_ORIENTATION_ codes; getScreenOrientationAsString turns the same
     * value into text.
     */
    public void SDK_instanceNotifyScreenOrientation(int screenOrientation){
        _lock.lock();
        JNIinstanceNotifyScreenOrientation(0, screenOrientation);
        _lock.unlock();
    }

    /**
     * Expects one of the CAMERA_ORIENTATION_ codes, whose numbering differs from the screen codes.
     */
    public void SDK_instanceNotifyCameraOrientation(int cameraOrientation){
        _lock.lock();
        JNIinstanceNotifyCameraOrientation(0, cameraOrientation);
        _lock.unlock();
    }
        
    /**
     * Each ROI getter locks separately, so reading x, y, width and height in turn is not one step.
     * Holding getLock() around the four calls keeps other wrapper calls from running between them.
     */
    public int SDK_instanceVideocaptureGetFrameROIx(){
        _lock.lock();
        int x = JNIinstanceVideocaptureGetFrameROIx(0);
        _lock.unlock();
        return x;
    }

    public int SDK_instanceVideocaptureGetFrameROIy(){
        _lock.lock();
        int y=JNIinstanceVideocaptureGetFrameROIy(0);
        _lock.unlock();
        return y;
    }

    public int SDK_instanceVideocaptureGetFrameROIwidth(){
        _lock.lock();
        int width = JNIinstanceVideocaptureGetFrameROIwidth(0);
        _lock.unlock();
        return width;
    }

    public int SDK_instanceVideocaptureGetFrameROIheight(){
        _lock.lock();
        int height = JNIinstanceVideocaptureGetFrameROIheight(0);
        _lock.unlock();
        return height;
    }

    /**
     * Uses the same single-call pattern as the ROI getters for the capture width, height, frame
     * rate and pixel format.
     */
    public int SDK_instanceVideocaptureGetWidth(){
        _lock.lock();
        int w = JNIinstanceVideocaptureGetWidth(0);
        _lock.unlock();
        return w;
    }

    public int SDK_instanceVideocaptureGetHeight(){
        _lock.lock();
        int h = JNIinstanceVideocaptureGetHeight(0);
        _lock.unlock();
        return h;
    }

    public int SDK_instanceVideocaptureGetFPS(){
        _lock.lock();
        int f = JNIinstanceVideocaptureGetFPS(0);
        _lock.unlock();
        return f;
    }

    public int SDK_instanceVideocaptureGetAndroidPixelFormat(){
        _lock.lock();
        int f = JNIinstanceVideocaptureGetAndroidPixelFormat(0);
        _lock.unlock();
        return f;
    }

    public boolean SDK_instanceVideocaptureIsUsingFrontCamera(){
        _lock.lock();
        boolean b = JNIinstanceVideocaptureIsUsingFrontCamera(0);
        _lock.unlock();
        return b;
    }

    /**
     * The frame is handed over under the lock, so a push waits for any render or other wrapper
     * call already in progress.
     */
    public void SDK_instanceVideocapturePushNewFrame(byte []frameBytesBuffers, int width, int height, int rowBytes, int byteWidth, int androidPixelFormat, int iOSPixelFormatWidth, int iOSPixelFormatHeight){
        _lock.lock();
        JNIinstanceVideocapturePushNewFrame(0, frameBytesBuffers, width, height, rowBytes, byteWidth, androidPixelFormat, iOSPixelFormatWidth, iOSPixelFormatHeight);
        _lock.unlock();
    }

    /**
     * The sound manager is passed as a plain Object with a name string; no type check is made on
     * it here.
     */
    public void SDK_instanceRegisterSoundManager(Object soundManager, String name) {
        _lock.lock();
        JNIinstanceRegisterSoundManager(0, soundManager, name);
        _lock.unlock();
    }

    public boolean SDK_instanceRegisterLicenseNotification(Object fLisenser, String leaseAccessor, String methodName) {
        _lock.lock();
        boolean ret = JNIinstanceRegisterLicenseNotification(0, fLisenser, leaseAccessor, methodName);
        _lock.unlock();
        return ret;
    }
        
    public void SDK_instanceRegisterInputManager(Object inputManager, String className) {
        _lock.lock();
        JNIinstanceRegisterInputManager(0, inputManager, className);
        _lock.unlock();
    }

    public void SDK_instanceInputKeyboardAddEvent(int rawKey, int action) {
        _lock.lock();
        JNIinstanceInputKeyboardAddEvent(0, rawKey, action);
        _lock.unlock();
    }
    
    /**
     * The only synchronized input wrapper: touch events take the object's monitor before the lock,
     * while keyboard, location and sensor events take only the lock.
     */
    synchronized public void SDK_instanceInputTouchAddEvent(int action, int pointerId, float x, float y) {
        _lock.lock();
        JNIinstanceInputTouchAddEvent(0, action, pointerId, x, y);
        _lock.unlock();
    }

    public void SDK_instanceInputLocationAddEvent(double locationTime, float longitude, float latitude, float altitude, float horizontalAccuracy, float verticalAccuracy, float speed, float bearing) {
        //Warning: be carefull don't envoke native method if interface is not loaded !!!
           _lock.lock();
           JNIinstanceInputLocationAddEvent(0, locationTime, longitude, latitude, altitude, horizontalAccuracy, verticalAccuracy, speed, bearing);
           _lock.unlock();
       }
    
    public void SDK_instanceInputAccellAddEvent(float x, float y, float z) {
        _lock.lock();
        JNIinstanceInputAccelAddEvent(0, x, y, z);
        _lock.unlock();
    }
    
    public void SDK_instanceInputCompassAddEvent(float x, float y, float z) {
        _lock.lock();
        JNIinstanceInputCompassAddEvent(0, x, y, z);
        _lock.unlock();
    }
    
    public void SDK_instanceInputGyroscopeAddEvent(float x, float y, float z) {
        _lock.lock();
        JNIinstanceInputGyroscopeAddEvent(0, x, y, z);
        _lock.unlock();
    }

    /**
     * Accelerometer, gyroscope and compass readings go in one native call under one hold of the
     * lock. Separate SDK_instanceInputAccellAddEvent, compass and gyroscope calls would each lock
     * on their own.
     */
    public void SDK_instanceInputMotionAddEvent(float accelX, float accelY, float accelZ, float gyroX, float gyroY, float gyroZ, float compassX, float compassY, float compassZ) {
        _lock.lock();
        JNIinstanceInputMotionAddEvent(0, accelX, accelY, accelZ, gyroX, gyroY, gyroZ, compassX, compassY, compassZ);
        _lock.unlock();
    }
        
    /**
     * The String[] is passed where the native expects Object[]; the integrity check passed a null
     * array here.
     */
    public boolean SDK_instanceEnqueueCommand(String command, String []parameters) {
               _lock.lock();
               boolean res = JNIinstanceEnqueueCommand(0, command, parameters);
               _lock.unlock();
               return res;
    }
    
    public boolean SDK_instanceRegisterAppFunction(String aRegisteredName, Object aObjectWithFunction, String aMethodName) {
        _lock.lock();
        boolean res = JNIinstanceRegisterAppFunction(0, aRegisteredName, aObjectWithFunction, aMethodName);
        _lock.unlock();
        return res;
    }
    
    public boolean SDK_instanceRegisterSystemInfo(String aPath, String aValue) {
        _lock.lock();
        boolean res = JNIinstanceRegisterSystemInfo(0, aPath, aValue);
        _lock.unlock();
        return res;
    }
    
    /**
     * The download calls below all identify a download by aDownloadID and all go to instance 0.
     */
    public void SDK_instanceRegisterDownloadManager(Object aDownloadCore, String aSessionID) {
        _lock.lock();
        JNIinstanceRegisterDownloadManager(0, aDownloadCore, aSessionID);
        _lock.unlock();
    }

    /**
     * Synchronized, like SDK_instanceNotifyProgressDownload, while the started, failed, finished
     * and canceled notifications take only the lock.
     */
    synchronized public void SDK_instanceSendDataToDownloadManager(int aDownloadID, byte [] aLoadedData, int aLength) {
        _lock.lock();
        JNIinstanceSendDataToDownloadManager(0, aDownloadID, aLoadedData, aLength);
        _lock.unlock();
    }

    public void SDK_instanceNotifyStartedDownload(int aDownloadID, int aRequestedLength) {
        _lock.lock();
        JNIinstanceNotifyStartedDownload(0, aDownloadID, aRequestedLength);
        _lock.unlock();
    }

    synchronized public void SDK_instanceNotifyProgressDownload(int aDownloadID, int aBytesReceivedSinceLastIndicationPing) {
        _lock.lock();
        JNIinstanceNotifyProgressDownload(0, aDownloadID, aBytesReceivedSinceLastIndicationPing);
        _lock.unlock();
    }

    public void SDK_instanceNotifyFailedDownload(int aDownloadID, int aErrorCode) {
        _lock.lock();
        JNIinstanceNotifyFailedDownload(0, aDownloadID, aErrorCode);
        _lock.unlock();
    }

    public void SDK_instanceNotifyFinishedDownload(int aDownloadID, int aFinishedDownloadLength) {
        _lock.lock();
        JNIinstanceNotifyFinishedDownload(0, aDownloadID, aFinishedDownloadLength);
        _lock.unlock();
    }

    public void SDK_instanceNotifyCanceledDownload(int aDownloadID, int aTerminalMessage) {
        _lock.lock();
        JNIinstanceNotifyCanceledDownload(0, aDownloadID, aTerminalMessage);
        _lock.unlock();
    }

    /**
     * Both IDs reach the native as strings, unchanged.
     */
    public void SDK_instanceNotifyHardwareIDs(String hwID, String rawHwID) {
        _lock.lock();
        JNIinstanceNotifyHardwareIDs(0, hwID, rawHwID);
        _lock.unlock();
    }

    /**
     * The whole file content goes as one string in a single native call made under the lock.
     */
    public void SDK_instanceNotifyCachedFileContent(String fileContent) {
        _lock.lock();
        JNIinstanceNotifyCachedFileContent(0, fileContent);
        _lock.unlock();
    }

}

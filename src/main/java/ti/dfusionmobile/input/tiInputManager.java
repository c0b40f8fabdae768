package ti.dfusionmobile.input;

import android.content.Context;
import android.util.Log;
import android.view.View;

import ti.dfusionmobile.tiInterface;

//-----------------------------------------------------------------------------
// Name/Type: tiInputManager.java
//-----------------------------------------------------------------------------
// Description: Input devices the engine acquires: the touch screen and, through
//              tiSensorManager, the sensors. Every acquire call returns true only
//              when the device's state changes.
//-----------------------------------------------------------------------------
public class tiInputManager {
	private final static String LOGTAG = tiInputManager.class.getName();

	private tiSensorManager m_SensorManager;
	// Touch events reach the engine only while the touch screen is acquired (see tiSurfaceView)
	private boolean         m_bTouchScreenEnabled = false;

	public tiInputManager(Context context)
	{
		m_SensorManager = new tiSensorManager(context);
	}

	/**
	 * The view receives the touch events; the engine then calls the acquire methods on this object.
	 */
	public void register(View view)
	{
		// The engine receives this object and this class's name in slash form,
		// ti/dfusionmobile/input/tiInputManager.
		tiInterface.getInstance().SDK_instanceRegisterInputManager(this,
				"ti/dfusionmobile/input/"
				+ tiInputManager.class.getSimpleName());
	}

	public boolean acquireTouchScreen(boolean bAcquire)
	{
		Log.i(LOGTAG, "acquireTouchScreen " + bAcquire);
		// Asking for the state already held changes nothing and returns false.
		if (bAcquire == m_bTouchScreenEnabled)
			return false;

		m_bTouchScreenEnabled = bAcquire;
		return true;
	}

	public boolean isAcquiredTouchScreen()
	{
		return m_bTouchScreenEnabled;
	}

	public boolean acquireAccelerometer(boolean bAcquire)
	{
		return m_SensorManager.acquireAccelerometer(bAcquire);
	}

	public boolean acquireCompass(boolean bAcquire)
	{
		return m_SensorManager.acquireCompass(bAcquire);
	}

	public boolean acquireGyroscope(boolean bAcquire)
	{
		return m_SensorManager.acquireGyroscope(bAcquire);
	}

	public boolean acquireMotion(boolean bAcquire)
	{
		return m_SensorManager.acquireMotion(bAcquire);
	}

	/**
	 * Motion goes first: its attitude task reads the other sensors.
	 */
	public void unacquireAllDevices()
	{
		// Each release returns false if the device was not acquired, and those results are
		// ignored.
		acquireMotion(false);
		acquireGyroscope(false);
		acquireCompass(false);
		acquireAccelerometer(false);
		// The touch screen is released last, after all the sensors.
		acquireTouchScreen(false);
	}
}

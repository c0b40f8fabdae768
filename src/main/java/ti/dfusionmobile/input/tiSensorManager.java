/*
 * Reads accelerometer, magnetometer and gyroscope events from Android's SensorManager and forwards
 * each raw sample to the native SDK through tiInterface. When motion is enabled, it also fuses
 * these samples into an attitude. Accelerometer and magnetometer samples give an absolute
 * orientation, and gyroscope samples are integrated into m_GyroscopeRotationMatrix. A Timer task
 * blends the two each period with a complementary filter and sends the resulting 3x3 matrix as a
 * motion event. Sensor callbacks and the Timer thread share the orientation arrays under a lock on
 * m_GyroscopeOrientation. Motion can start only after the accelerometer and compass have been
 * acquired.
 */
package ti.dfusionmobile.input;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import ti.dfusionmobile.crossapiinvoke.tiCrossAPIInvoke;
import ti.dfusionmobile.tiInterface;

//-----------------------------------------------------------------------------
// Name/Type: tiSensorManager.java
//-----------------------------------------------------------------------------
// Description: Manage all the sensors
//-----------------------------------------------------------------------------
public class tiSensorManager implements SensorEventListener {
	private final static String LOGTAG = tiInputManager.class.getName();
	// Opengl sensor data
	private float[] m_GyroscopeData           = new float[3];
	/**
	 * Row-major 3x3 rotation built by integrating gyroscope samples. It starts as identity and is
	 * multiplied by the accelerometer/magnetometer rotation on the first integration. On every
	 * timer tick it is replaced by the matrix rebuilt from the fused angles, so integration
	 * continues from the fused attitude.
	 */
	private float[] m_GyroscopeRotationMatrix = new float[9];
	/**
	 * Azimuth, pitch and roll in radians, read back from the gyroscope matrix and overwritten with
	 * the fused result by the timer task. It is also the lock between sensor callbacks and the
	 * timer thread; it is only written in place, never reassigned, so both sides lock the same
	 * object.
	 */
	private float[] m_GyroscopeOrientation    = new float[3];

	/**
	 * Latest raw values copied out of each event; the accelerometer handler combines the two into
	 * the absolute rotation.
	 */
	private float[] m_MagnetometerData        = new float[3];
	private float[] m_AccelerometerData       = new float[3];

	/**
	 * Absolute azimuth, pitch and roll in radians from SensorManager.getOrientation, recomputed on
	 * accelerometer samples. It seeds the gyroscope matrix and is the lightly weighted side of the
	 * filter.
	 */
	private float[] m_AccMagOrientation       = new float[3];
	private float[] m_AccMagRotationMatrix    = new float[9];

	// Global constants
	public static final float FILTER_COEFFICIENT = 0.99f ;
	/**
	 * Default timer period in milliseconds for the attitude task when no update interval has been
	 * set.
	 */
	public static final int TIME_INTERVAL = 20;
	/**
	 * Converts sensor event timestamps from nanoseconds to seconds: 20,000,000 ns gives 0.02 s.
	 */
	public static final float NS2S = 0.000000001f;
	/**
	 * Smallest angular speed, in rad/s, for which the gyroscope vector is normalised into a unit
	 * axis.
	 */
	public static final float EPSILON = 0.000000001f;

	// Gyroscope feed task
	private Timer m_Timer=new Timer();
	/**
	 * Current attitude task: null until motion is first acquired, and this instance is the one
	 * cancelled when motion is released.
	 */
	private TimerTask m_AttitudeComputingTask = null;

	/**
	 * Timestamp of the previous gyroscope sample in nanoseconds; 0 means there is none, so the
	 * next sample gives no rotation step.
	 */
	private long                        m_lGyroTimestamp;
	/**
	 * True until the first gyroscope integration, which seeds the gyroscope matrix from
	 * m_AccMagOrientation.
	 */
	private boolean                     m_bGyroOrientationInitState;
	private boolean                     m_bAccelerometerEnabled = false;
	private boolean                     m_bCompassEnabled       = false;
	private boolean                     m_bGyroscopeEnabled     = false;
	private boolean                     m_bMotionEnabled        = false;
	private SensorManager               m_SensorManager;
	private Context                     m_Context;
	/**
	 * Requested update interval in seconds; any negative value selects SENSOR_DELAY_GAME for
	 * listeners and TIME_INTERVAL for the timer.
	 */
	private float                       m_fSensorUpdateInterval;
	
	//-----------------------------------------------------------------------------
	// Name: tiSensorManager()
	// Desc: Constructor
	//-----------------------------------------------------------------------------
	public tiSensorManager (Context context)
	{
		m_lGyroTimestamp                = 0;
		m_bGyroOrientationInitState     = true;

		m_Context                       = context;
		m_SensorManager                 = (SensorManager) m_Context.getSystemService(Context.SENSOR_SERVICE);

		// Gyro orientation init (3x3 identity matrix)
		Arrays.fill(m_GyroscopeOrientation, 0);
		Arrays.fill(m_GyroscopeRotationMatrix, 0);
		// Indices 0, 4 and 8 are the diagonal of a row-major 3x3 matrix.
		m_GyroscopeRotationMatrix[0] = 1.0f;
		m_GyroscopeRotationMatrix[4] = 1.0f;
		m_GyroscopeRotationMatrix[8] = 1.0f;
		m_fSensorUpdateInterval = -1;
	}

	public void setUpdateIntervalSensors(float fUpdateInterval)
	{
		// Read only when a sensor is registered or motion is started. Sensors already acquired and
		// a running task keep their old rate until they are released and acquired again.
		m_fSensorUpdateInterval = fUpdateInterval;
	}

	/**
	 * Converts the interval into the rate argument of registerListener: microseconds from
	 * Honeycomb on, and before that one of the four SENSOR_DELAY levels (0 fastest to 3 normal).
	 */
	public int getDelay()
	{		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Seconds to microseconds, e.g. 0.02 s gives 20000.
			if (m_fSensorUpdateInterval >= 0)
			    return (int) (m_fSensorUpdateInterval * 1000000);
			else
				return SensorManager.SENSOR_DELAY_GAME;
		} else {
			if (m_fSensorUpdateInterval >= 0)
			{
				// Interval thresholds in microseconds, one per delay level
				int nSensorUpdateIntervals[] = {
						0,
						20000,
						60000,
						200000
				};

				int nSensorUpdateInterval = (int) (m_fSensorUpdateInterval * 1000000);
				int nSensorUpdateLevel = 0;
				// Picks the last level whose threshold the interval exceeds; since the thresholds
				// rise, that is the highest one. For 0.05 s, 50000 exceeds 0 and 20000 but not
				// 60000, giving level 1. An interval of 0 s exceeds none and stays at level 0, and
				// anything above 0.2 s gives level 3.
				for (int i = 0; i < nSensorUpdateIntervals.length; i++)
				{
					if ( nSensorUpdateInterval > nSensorUpdateIntervals[i] )
						nSensorUpdateLevel = i;
				}
				return nSensorUpdateLevel;
			}
			else
				return SensorManager.SENSOR_DELAY_GAME;
		}
	}
	
	//-----------------------------------------------------------------------------
	// Name: acquireAccelerometer()
	// Desc: Acquire acelerometer
	//-----------------------------------------------------------------------------		
	public boolean acquireAccelerometer (boolean bAcquire)
	{
		// Registers only when not already registered. The flag takes registerListener's result, so
		// a failed registration can be retried.
		if (bAcquire && !m_bAccelerometerEnabled)
		{
			m_bAccelerometerEnabled = m_SensorManager.registerListener(
					this,
					m_SensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					getDelay());
			return m_bAccelerometerEnabled;
		}
		else if (!bAcquire && m_bAccelerometerEnabled)
		{
			m_SensorManager.unregisterListener(
					this,
					m_SensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
			m_bAccelerometerEnabled = false;
			return true;
		}

		// Asking for the state already held changes nothing and returns false.
		return false;
	}

	//-----------------------------------------------------------------------------
	// Name: acquireCompass()
	// Desc: Acquire compass device
	//-----------------------------------------------------------------------------
	public boolean acquireCompass (boolean bAcquire)
	{
		// Same pattern as acquireAccelerometer, for the magnetic field sensor; a registered
		// compass is one of the two conditions for acquireMotion.
		if (bAcquire && !m_bCompassEnabled)
		{
			m_bCompassEnabled = m_SensorManager.registerListener(
					this,
					m_SensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
					getDelay());
			return m_bCompassEnabled;
		}
		else if (!bAcquire && m_bCompassEnabled)
		{
			m_SensorManager.unregisterListener(
					this,
					m_SensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
			m_bCompassEnabled = false;
			return true;
		}

		return false;
	}

	//-----------------------------------------------------------------------------
	// Name: acquireGyroscope()
	// Desc: Acquire gyroscope device
	//-----------------------------------------------------------------------------
	public boolean acquireGyroscope (boolean bAcquire)
	{
		// Same pattern for the gyroscope. acquireMotion does not require it, but without it no
		// gyroscope integration happens and the timer task uses the accelerometer/magnetometer
		// angles alone.
		if (bAcquire && !m_bGyroscopeEnabled)
		{
			m_bGyroscopeEnabled = m_SensorManager.registerListener(
					this,
					m_SensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
					getDelay());
			return m_bGyroscopeEnabled;
		}
		else if (!bAcquire && m_bGyroscopeEnabled)
		{
			m_SensorManager.unregisterListener(
					this,
					m_SensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
			m_bGyroscopeEnabled = false;
			return true;
		}

		return false;
	}

	//-----------------------------------------------------------------------------
	// Name: acquireMotion()
	// Desc: Acquire motion device
	//-----------------------------------------------------------------------------
	public boolean acquireMotion(boolean bAcquire) {

		if (bAcquire && !m_bMotionEnabled)
		{
			// Motion needs the accelerometer and compass already registered; otherwise nothing is
			// scheduled and false is returned.
			m_bMotionEnabled = m_bAccelerometerEnabled && m_bCompassEnabled;

			if (m_bMotionEnabled) {
				//start attitude computing task
				m_AttitudeComputingTask = new ticAttitudeComputingTask();
				// Seconds to timer milliseconds, e.g. 0.02 s gives a 20 ms period; the timer's
				// shortest period, 1 ms, is used for anything shorter.
				if (m_fSensorUpdateInterval >= 0)
					m_Timer.scheduleAtFixedRate(m_AttitudeComputingTask, 0, Math.max(1, (long) (m_fSensorUpdateInterval * 1000)));
				else
				    m_Timer.scheduleAtFixedRate(m_AttitudeComputingTask, 0, TIME_INTERVAL);
			}
			else
				Log.w(LOGTAG, "For android, to acquire motion device, you need acquire an accelerometer, a compass and a gyroscope device");

			return m_bMotionEnabled;
		}
		else if (!bAcquire && m_bMotionEnabled)
		{
			//stop attitude computing task
			m_AttitudeComputingTask.cancel();
			// Removes the cancelled task from the timer queue; the same Timer is reused when
			// motion is acquired again.
			m_Timer.purge();
			// The next gyroscope sample only records its time, so the pause is not integrated.
			m_lGyroTimestamp = 0;
			m_bMotionEnabled = false;
			return true;
		}
		return false;
	}

	//-----------------------------------------------------------------------------
	// Name: isNativeAccelerometer()
	// Desc: Is accelerometer device native
	//-----------------------------------------------------------------------------
	public boolean isNativeAccelerometer ()
	{
		// True when the device lists at least one sensor of this type, whether or not it is
		// registered here.
		return (!m_SensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty());
	}

	//-----------------------------------------------------------------------------
	// Name: isNativeCompass()
	// Desc: Is compass device native
	//-----------------------------------------------------------------------------
	public boolean isNativeCompass ()
	{
		return (!m_SensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).isEmpty());
	}

	//-----------------------------------------------------------------------------
	// Name: isNativeGyroscope()
	// Desc: Is gyroscope device native
	//-----------------------------------------------------------------------------
	public boolean isNativeGyroscope () {
		return (!m_SensorManager.getSensorList(Sensor.TYPE_GYROSCOPE).isEmpty());
	}

	//-----------------------------------------------------------------------------
	// Name: isNativeMotion()
	// Desc: Is Motion device native
	//-----------------------------------------------------------------------------
	public boolean isNativeMotion ()
	{
		// Checks only the accelerometer and compass, the same two sensors that acquireMotion
		// requires.
		return (isNativeAccelerometer() && isNativeCompass());
	}

	//-----------------------------------------------------------------------------
	// Name: onAccuracyChanged()
	// Desc: Accuracy changed
	//-----------------------------------------------------------------------------
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	//-----------------------------------------------------------------------------
	// Name: onSensorChanged()
	// Desc: Sensor event managed
	//-----------------------------------------------------------------------------
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Holds the orientation lock for the whole update so the timer task never blends a
		// half-written sample.
		synchronized (m_GyroscopeOrientation) {
			switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				System.arraycopy(event.values, 0, m_AccelerometerData, 0, 3);
				if(m_MagnetometerData != null) {
					// getRotationMatrix returns false when no rotation can be derived from the two
					// vectors, for instance in free fall; the previous m_AccMagOrientation then
					// stays in use.
					if (SensorManager.getRotationMatrix(
							m_AccMagRotationMatrix,
							null,
							m_AccelerometerData,
							m_MagnetometerData))
						SensorManager.getOrientation(m_AccMagRotationMatrix, m_AccMagOrientation);
				}
				// Raw samples are forwarded only once the native interface is ready; earlier
				// samples still update the fused state but are not sent.
				if (tiInterface.isReady())
					tiInterface.getInstance().SDK_instanceInputAccellAddEvent(
						m_AccelerometerData[0],
						m_AccelerometerData[1],
						m_AccelerometerData[2]);
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				System.arraycopy(event.values, 0, m_MagnetometerData, 0, 3);
				if (tiInterface.isReady() && m_AccMagOrientation != null)
					tiInterface.getInstance().SDK_instanceInputCompassAddEvent(
						m_MagnetometerData[0],
						m_MagnetometerData[1],
						m_MagnetometerData[2]);
				break;
			case Sensor.TYPE_GYROSCOPE:
				System.arraycopy(event.values, 0, m_GyroscopeData, 0, 3);
				if (m_AccMagOrientation != null) {
					// The gyroscope is integrated only while motion is enabled, using the event's
					// nanosecond timestamp; the raw rates are forwarded either way.
					if (m_bMotionEnabled)
						computeGyroscopeOrientation(event.timestamp);
				}
				if (tiInterface.isReady())
					tiInterface.getInstance().SDK_instanceInputGyroscopeAddEvent(
						m_GyroscopeData[0],
						m_GyroscopeData[1],
						m_GyroscopeData[2]);
				break;
			}
		}
	}

	//-----------------------------------------------------------------------------
	// Name: computeGyroscopeOrientation()
	// Desc: Compute the gyroscope orientation
	//-----------------------------------------------------------------------------
	public void computeGyroscopeOrientation(long lCurrentTimestamp)
	{
		// Fresh zeroed arrays on each call; when there is no previous timestamp, the delta vector
		// stays all zeros.
		final float[] fDeltaRotationVector = new float[4];
		final float[] fDeltaRotationMatrix = new float[9];
		float fDt;

		// initialisation of the gyroscope based rotation matrix
		if (m_bGyroOrientationInitState) {
			// Identity times the accelerometer/magnetometer rotation, so the gyroscope matrix
			// starts from the absolute attitude.
			m_GyroscopeRotationMatrix = matrixMultiplication( m_GyroscopeRotationMatrix,
					getRotationMatrixFromOrientationAxis( m_AccMagOrientation ) );
			m_bGyroOrientationInitState = false;
		}

		// Get delta angle from the gyro
		if( m_lGyroTimestamp != 0 ) {
			// Elapsed time in seconds. Half of it is passed so the helper gets theta/2 directly:
			// at 1 rad/s over 20,000,000 ns, fDt is 0.02 and theta/2 is 0.01.
			fDt = ( lCurrentTimestamp - m_lGyroTimestamp ) * NS2S;
			getRotationVectorFromGyro(
					m_GyroscopeData,
					fDeltaRotationVector,
					fDt/2.0f);
		}
		// Stored after use so the next sample measures its step from this one.
		m_lGyroTimestamp = lCurrentTimestamp;

		// Convert rotation vector into rotation matrix
		tiCrossAPIInvoke.invoke_method_SensorManager_getRotationMatrixFromVector(fDeltaRotationMatrix, fDeltaRotationVector);

		// combine the rotation matrix given by the gyro with the OpenGL ES rotation matrix
		m_GyroscopeRotationMatrix = matrixMultiplication(m_GyroscopeRotationMatrix, fDeltaRotationMatrix);

		// update the OpenGL ES matrix values and the related euler angles
		SensorManager.getOrientation (m_GyroscopeRotationMatrix, m_GyroscopeOrientation);
	}

	//-----------------------------------------------------------------------------
	// Name: getRotationVectorFromGyro()
	// Desc: helper method that takes as input the raw output of the gyroscope
	// and a time delta.
	//-----------------------------------------------------------------------------
	private void getRotationVectorFromGyro(
			float[] fGyroValues,
			float[] fDeltaRotationVector,
			float fTimeFactor)
	{
		// Copy of the rates, normalised below into the rotation axis; the input array is left
		// unchanged.
		final float[] fNormGyroValue = {
				fGyroValues[0],
				fGyroValues[1],
				fGyroValues[2]
		};

		float fOmegaMagnitude = (float) Math.sqrt(
				fNormGyroValue[0] * fNormGyroValue[0] +
				fNormGyroValue[1] * fNormGyroValue[1] +
				fNormGyroValue[2] * fNormGyroValue[2]);

		// Below EPSILON the axis is left unnormalised, which avoids dividing by nearly zero; the
		// angle is then nearly zero, so the step is almost no rotation.
		if( fOmegaMagnitude > EPSILON ) {
			fNormGyroValue[0] = fNormGyroValue[0] / fOmegaMagnitude;
			fNormGyroValue[1] = fNormGyroValue[1] / fOmegaMagnitude;
			fNormGyroValue[2] = fNormGyroValue[2] / fOmegaMagnitude;
		}

		// Integrate around this axis with the angular speed by the timestep
		// in order to get a delta rotation from this sample over the timestep
		// We will convert this axis-angle representation of the delta rotation
		// into a quaternion before turning it into the rotation matrix.
		float fthetaOverTwo = fOmegaMagnitude * fTimeFactor;
		float fsinThetaOverTwo = (float) Math.sin(fthetaOverTwo);
		float fcosThetaOverTwo = (float) Math.cos(fthetaOverTwo);
		// Unit quaternion in x, y, z, w order: the axis times sin(theta/2), then cos(theta/2). At
		// theta/2 = 0.01 about z, this gives (0, 0, 0.01, 0.99995).
		fDeltaRotationVector[0] = fsinThetaOverTwo * fNormGyroValue[0];
		fDeltaRotationVector[1] = fsinThetaOverTwo * fNormGyroValue[1];
		fDeltaRotationVector[2] = fsinThetaOverTwo * fNormGyroValue[2];
		fDeltaRotationVector[3] = fcosThetaOverTwo;
	}

	//-----------------------------------------------------------------------------
	// Name: getRotationMatrixFromOrientationAxis()
	// Desc: helper method used in the onSensorChanged() event. Basically it returns
	// a rotation matrix (3x3) given a vector (1x3) which contains the orientaion angles
	// the same way as it is done in the OpenGL library.
	//-----------------------------------------------------------------------------
	private float[] getRotationMatrixFromOrientationAxis(float[] fAngles)
	{
		float [] fRotationMatrixX = new float[9];
		float [] fRotationMatrixY = new float[9];
		float [] fRotationMatrixZ = new float[9];

		// Angles come in getOrientation order: index 0 is azimuth about z, 1 is pitch about x and
		// 2 is roll about y.
		float fSinX = (float)Math.sin(fAngles[1]);
		float fCosX = (float)Math.cos(fAngles[1]);
		float fSinY = (float)Math.sin(fAngles[2]);
		float fCosY = (float)Math.cos(fAngles[2]);
		float fSinZ = (float)Math.sin(fAngles[0]);
		float fCosZ = (float)Math.cos(fAngles[0]);

		// rotation about x-axis (pitch)
		fRotationMatrixX[0] = 1.0f;
		fRotationMatrixX[1] = 0.0f;
		fRotationMatrixX[2] = 0.0f;
		fRotationMatrixX[3] = 0.0f;
		fRotationMatrixX[4] = fCosX;
		fRotationMatrixX[5] = fSinX;
		fRotationMatrixX[6] = 0.0f;
		fRotationMatrixX[7] = -fSinX;
		fRotationMatrixX[8] = fCosX;

		// rotation about y-axis (roll)
		fRotationMatrixY[0] = fCosY;
		fRotationMatrixY[1] = 0.0f;
		fRotationMatrixY[2] = fSinY;
		fRotationMatrixY[3] = 0.0f;
		fRotationMatrixY[4] = 1.0f;
		fRotationMatrixY[5] = 0.0f;
		fRotationMatrixY[6] = -fSinY;
		fRotationMatrixY[7] = 0.0f;
		fRotationMatrixY[8] = fCosY;

		// rotation about z-axis (azimuth)
		fRotationMatrixZ[0] = fCosZ;
		fRotationMatrixZ[1] = fSinZ;
		fRotationMatrixZ[2] = 0.0f;
		fRotationMatrixZ[3] = -fSinZ;
		fRotationMatrixZ[4] = fCosZ;
		fRotationMatrixZ[5] = 0.0f;
		fRotationMatrixZ[6] = 0.0f;
		fRotationMatrixZ[7] = 0.0f;
		fRotationMatrixZ[8] = 1.0f;

		// Combines as Z * (X * Y) in row-major form; the order matters because rotations do not
		// commute.
		fRotationMatrixX = matrixMultiplication(fRotationMatrixX, fRotationMatrixY);
		fRotationMatrixX = matrixMultiplication(fRotationMatrixZ, fRotationMatrixX);

		return fRotationMatrixX;
	}

	//-----------------------------------------------------------------------------
	// Name: matrixMultiplication
	// Desc: helper method to multiply 3x3 matrices.
	//-----------------------------------------------------------------------------
	private float[] matrixMultiplication (float[] A, float[] B)
	{
		// Row-major 3x3 product A * B written into a new array, so the inputs are never modified
		// and a caller may assign the result back to one of them.
		float[] fResult = new float[9];

		fResult[0] = A[0] * B[0] + A[1] * B[3] + A[2] * B[6];
		fResult[1] = A[0] * B[1] + A[1] * B[4] + A[2] * B[7];
		fResult[2] = A[0] * B[2] + A[1] * B[5] + A[2] * B[8];

		fResult[3] = A[3] * B[0] + A[4] * B[3] + A[5] * B[6];
		fResult[4] = A[3] * B[1] + A[4] * B[4] + A[5] * B[7];
		fResult[5] = A[3] * B[2] + A[4] * B[5] + A[5] * B[8];

		fResult[6] = A[6] * B[0] + A[7] * B[3] + A[8] * B[6];
		fResult[7] = A[6] * B[1] + A[7] * B[4] + A[8] * B[7];
		fResult[8] = A[6] * B[2] + A[7] * B[5] + A[8] * B[8];

		return fResult;
	}

	//-----------------------------------------------------------------------------
	// Name: ticAttitudeComputingTask()
	// Desc: Attitude computing task
	//-----------------------------------------------------------------------------
	class ticAttitudeComputingTask extends TimerTask {
		/**
		 * Output buffer for the fused angles, reused on each tick.
		 */
		float[] fOrientation = new float[3];

		/**
		 * Complementary filter run every timer period. Each angle is 0.99 gyroscope plus 0.01
		 * accelerometer/magnetometer when the gyroscope is acquired. When it is not, the weight
		 * drops to 0 and each angle is the accelerometer/magnetometer value alone.
		 */
		public void run() {
			float fOneMinusCoeff;

			float fConstant;
			if (m_bGyroscopeEnabled) {
				fConstant = FILTER_COEFFICIENT;
			}
			else {
				fConstant = 0.0f;
			}
			fOneMinusCoeff = 1.0f - fConstant;

			synchronized (m_GyroscopeOrientation) {
				// Yaw: azimuzh: Sens identique entre les 2 capteurs (sens trigonometrique)
				if(m_GyroscopeOrientation[0] < -0.5*Math.PI && m_AccMagOrientation[0] > 0.0) {
					// The angles straddle the ±π seam, so the negative gyroscope angle is shifted
					// up by 2π before blending and the result is wrapped back if above π.
					// Gyroscope -3.1 and accelerometer/magnetometer 3.1 give 0.99*3.1832 +
					// 0.01*3.1 = 3.1824, which wraps to -3.1008.
					fOrientation[0] = (float) (fConstant * (m_GyroscopeOrientation[0] + 2*Math.PI) + fOneMinusCoeff * m_AccMagOrientation[0]);
					fOrientation[0] = (float) (fOrientation[0] > Math.PI ? fOrientation[0] - 2*Math.PI: fOrientation[0]);
				}
				else if(m_AccMagOrientation[0] < -0.5*Math.PI && m_GyroscopeOrientation[0] > 0.0) {
					// Mirror case: here the accelerometer/magnetometer angle is the negative one,
					// and it is shifted instead.
					fOrientation[0] = (float) (fConstant * m_GyroscopeOrientation[0] + fOneMinusCoeff * (m_AccMagOrientation[0] + 2*Math.PI));
					fOrientation[0] = (float) (fOrientation[0] > Math.PI ? fOrientation[0] - 2*Math.PI: fOrientation[0]);
				}
				else 
					fOrientation[0] = fConstant * m_GyroscopeOrientation[0] + fOneMinusCoeff * m_AccMagOrientation[0];
				// Pitch
				if(m_GyroscopeOrientation[1] < -0.5*Math.PI && m_AccMagOrientation[1] > 0.0) {
					fOrientation[1] = (float) (fConstant * (m_GyroscopeOrientation[1] + 2*Math.PI) + fOneMinusCoeff * m_AccMagOrientation[1]);
					fOrientation[1] = (float) (fOrientation[1] > Math.PI ? fOrientation[1] - 2*Math.PI: fOrientation[1]);
				}
				else if(m_AccMagOrientation[1] < -0.5*Math.PI && m_GyroscopeOrientation[1] > 0.0) {
					fOrientation[1] = (float) (fConstant * m_GyroscopeOrientation[1] + fOneMinusCoeff * (m_AccMagOrientation[1] + 2*Math.PI));
					fOrientation[1] = (float) (fOrientation[1] > Math.PI ? fOrientation[1] - 2*Math.PI: fOrientation[1]);
				}
				else 
					fOrientation[1] = fConstant * m_GyroscopeOrientation[1] + fOneMinusCoeff * m_AccMagOrientation[1];
				// Roll
				if(m_GyroscopeOrientation[2] < -0.5*Math.PI && m_AccMagOrientation[2] > 0.0) {
					fOrientation[2] = (float) (fConstant * (m_GyroscopeOrientation[2] + 2*Math.PI) + fOneMinusCoeff * m_AccMagOrientation[2]);
					fOrientation[2] = (float) (fOrientation[2] > Math.PI ? fOrientation[2] - 2*Math.PI: fOrientation[2]);
				}
				else if(m_AccMagOrientation[2] < -0.5*Math.PI && m_GyroscopeOrientation[2] > 0.0) {
					fOrientation[2] = (float) (fConstant * m_GyroscopeOrientation[2] + fOneMinusCoeff * (m_AccMagOrientation[2] + 2*Math.PI));
					fOrientation[2] = (float) (fOrientation[2] > Math.PI ? fOrientation[2] - 2*Math.PI: fOrientation[2]);
				}
				else 
					fOrientation[2] = fConstant * m_GyroscopeOrientation[2] + fOneMinusCoeff * m_AccMagOrientation[2];

				// The matrix and angles are rebuilt from the fused values, so each tick pulls the
				// integrated attitude toward the accelerometer/magnetometer one before the next
				// gyroscope step.
				m_GyroscopeRotationMatrix = getRotationMatrixFromOrientationAxis(fOrientation);

				// update sensor output in gyroscopeOrientation
				System.arraycopy(fOrientation, 0, m_GyroscopeOrientation, 0, 3);
				
				if (tiInterface.isReady()) {
					// Sends the nine elements in row-major order, first row first.
					tiInterface.getInstance().SDK_instanceInputMotionAddEvent(
						m_GyroscopeRotationMatrix[0],
						m_GyroscopeRotationMatrix[1],
						m_GyroscopeRotationMatrix[2],
						m_GyroscopeRotationMatrix[3],
						m_GyroscopeRotationMatrix[4],
						m_GyroscopeRotationMatrix[5],
						m_GyroscopeRotationMatrix[6],
						m_GyroscopeRotationMatrix[7],
						m_GyroscopeRotationMatrix[8]);
				}
			}
		}
	}
}

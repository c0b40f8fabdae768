/*
 * Tests the tiComponent engine wrapper and its helpers on a Robolectric activity that has a front
 * camera. start() builds a component, registers Recorder callbacks, loads and plays a scenario and
 * creates the GL surface, then waits for the engine's ready call. The static calls queue gathers
 * every recorded callback, whatever thread makes it. Other tests cover downloads from local HTTP
 * servers, the shared SDK lock, gyroscope integration and camera preview frames. They also cover
 * how requests posted before initialize set the surface's FSAA and pixel format.
 */
package ti.dfusionmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import com.veltevio.trylive.Host;

import ti.dfusionmobile.download.tiDownloadManager;
import ti.dfusionmobile.hwswinfo.tiHwSwInfo;
import ti.dfusionmobile.input.tiSensorManager;
import ti.dfusionmobile.render.tiSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class ComponentTest {

	/** What the engine called through the app functions this test registers: "Name[args]". */
	private static final Queue<String> calls = new ConcurrentLinkedQueue<String>();

	/**
	 * The target of registerCommunicationCallback. Each on(args) call is logged as the name
	 * followed by its args in brackets, for example OnTrackingStatusChanged[tracked].
	 */
	public static class Recorder {
		private final String name;

		Recorder(String name) {
			this.name = name;
		}

		public void on(String[] args) {
			calls.add(name + Arrays.toString(args));
		}
	}

	private Activity activity;
	private FrameLayout frame;
	private tiComponent component;

	@Before
	public void setUp() {
		// The front camera is added before the activity is built, so that the component finds one.
		Host.addFrontCamera();
		// calls is static, so it must be emptied for each test.
		calls.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		frame = new FrameLayout(activity);
		activity.setContentView(frame);
	}

	@After
	public void tearDown() {
		// A test that terminates the component itself sets the field to null, so terminate is not
		// called a second time.
		if (component != null)
			component.terminate();
	}

	/**
	 * Returns the GL view the component placed in the layout, or null when there is none.
	 */
	private static tiSurfaceView surfaceView(FrameLayout layout) {
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof tiSurfaceView)
				return (tiSurfaceView) layout.getChildAt(i);
		return null;
	}

	/**
	 * Waits up to 15 s for this exact call string and lists the calls seen so far on failure.
	 */
	private static void await(String call) {
		assertTrue(call + " not among " + calls, Host.idleUntil(() -> calls.contains(call), 15000));
	}

	/** Initializes, loads and plays as the SDK does, gives the GL view its surface and waits for the engine. */
	private void start() throws InterruptedException {
		component = new tiComponent(activity);
		assertTrue(component.initialize(frame));
		// The callbacks are registered before the scenario is loaded and played.
		for (String name : new String[] { "OnInitializationFinished", "OnAssetsLoadingStatusChanged", "OnTrackingStatusChanged" })
			component.registerCommunicationCallback(name, new Recorder(name), "on");
		component.loadScenario("scenario/test.dpd");
		component.playScenario();
		// The surface is created after play; the ready call is awaited only once it exists.
		assertTrue(Host.createSurface(activity, 320, 470));
		await("OnInitializationFinished[command_ready]");
	}

	@Test
	public void component_opensLoadsAndRendersOnGlThreadThenTerminates() throws Exception {
		start();
		assertTrue(component.isInitialized());
		// the component's own app function INTERNAL_attachCameraHandler ran: the camera preview sits behind the GL view
		assertEquals(2, frame.getChildCount());

		component.terminate();
		assertFalse(component.isInitialized());
		// terminate takes both the GL view and the camera preview out of the frame.
		assertEquals(0, frame.getChildCount());
		component = null;
	}

	@Test
	public void downloadTask_reportsFinishedDownloadAndFailedOneToEngine() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			byte[] body = "{\"asset\":\"glasses\"}".getBytes();
			boolean found = ex.getRequestURI().getPath().equals("/manifest.json");
			// Only /manifest.json gets 200 with a body; any other path gets 404 with length -1,
			// meaning no body.
			ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found)
				ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			start();
			String base = "http://localhost:" + server.getAddress().getPort() + "/";
			component.enqueueCommand("ti_setAssets", new String[] { "ASSET_1", base + "manifest.json" });
			component.enqueueCommand("ti_setAssets", new String[] { "ASSET_2", base + "missing.json" });
			// Each asset gets its own status: loaded for the manifest that was found, error for
			// the 404.
			await("OnAssetsLoadingStatusChanged[ASSET_1, loaded]");
			await("OnAssetsLoadingStatusChanged[ASSET_2, error]");
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void downloadSynchronously_keepsQueryAndEscapesAndSendsCallersMethod() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			// The reply echoes the request method and the raw query, so the test sees what was
			// sent.
			byte[] body = (ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery()).getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			String url = "http://localhost:" + server.getAddress().getPort() + "/manifest.json?ref=OPT-1001&path=a%2Fb&q=x y";
			// The expected raw query keeps the encoded %2F and turns the space into %20; the
			// leading space follows the method in the echo.
			String query = " ref=OPT-1001&path=a%2Fb&q=x%20y";
			assertEquals("GET" + query, new String(tiDownloadManager.downloadSynchronously(url, false, null, null, "GET")));
			// The same url with a body and PUT, then DELETE, must each reach the server with the
			// caller's method.
			assertEquals("PUT" + query, new String(tiDownloadManager.downloadSynchronously(url, true, null, "{}".getBytes(), "PUT")));
			assertEquals("DELETE" + query, new String(tiDownloadManager.downloadSynchronously(url, false, null, null, "DELETE")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void unloadScenario_cancelsLoadTheGlThreadIsAboutToRun() throws Exception {
		component = new tiComponent(activity);
		assertTrue(component.initialize(frame, false));   // the GL thread renders when asked
		component.registerCommunicationCallback("OnInitializationFinished", new Recorder("OnInitializationFinished"), "on");
		component.loadScenario("scenario/test.dpd");
		assertTrue(Host.createSurface(activity, 320, 470));
		GLSurfaceView gl = surfaceView(frame);
		// Frames run only when requested, so the test keeps asking until the engine reports ready.
		assertTrue(Host.idleUntil(() -> { gl.requestRender(); return calls.contains("OnInitializationFinished[command_ready]"); }, 15000));
		Thread.sleep(200);   // the last frame asked for is drawn

		// The test holds the SDK lock, so the next frame blocks inside the engine after it has
		// picked up the new load.
		ReentrantLock lock = (ReentrantLock) tiInterface.getLock();
		lock.lock();
		try {
			component.loadScenario("scenario/test.dpd");
			gl.requestRender();
			while (!lock.hasQueuedThreads())   // the frame has seen the load and waits for the engine
				Thread.sleep(1);
			// The unload happens while that frame is blocked. calls is cleared, so anything
			// recorded later can only come from the pending load.
			component.unloadScenario();
			calls.clear();
		} finally {
			lock.unlock();
		}
		// Two seconds of requested frames must record no callback, which shows the cancelled load
		// never ran.
		assertFalse("loaded after unload", Host.idleUntil(() -> { gl.requestRender(); return !calls.isEmpty(); }, 2000));
	}

	@Test
	public void sdkLock_heldByCallerDoesNotDeadlockOpenStateCalls() throws Exception {
		// holder takes the lock, starts other and waits until other blocks in the call, then makes
		// the same call itself while still holding the lock. The test passes if holder ends within
		// 5 s.
		tiInterface sdk = tiInterface.getInstance();
		Lock lock = tiInterface.getLock();
		Thread other = new Thread(sdk::SDK_instanceIsOpened);
		Thread holder = new Thread(() -> {
			lock.lock();
			try {
				other.start();
				while (other.getState() != Thread.State.WAITING)   // inside the call, waiting for the lock
					Thread.yield();
				sdk.SDK_instanceIsOpened();
			} finally {
				lock.unlock();
			}
		});
		// Daemon threads, so a deadlock cannot keep the test JVM alive.
		other.setDaemon(true);
		holder.setDaemon(true);
		holder.start();
		holder.join(5000);
		assertFalse("deadlocked", holder.isAlive());
	}

	@Test
	public void hwSwInfo_reportsDevicesApiLevel() {
		tiHwSwInfo.Initialize(activity);
		assertEquals(Build.VERSION.SDK_INT, tiHwSwInfo.getEvaluatedValue_APIVersion());
	}

	/** The azimuth (rad) of the orientation integrated from the gyroscope. */
	private static float azimuth(tiSensorManager sensors) {
		// Reads the private orientation array by reflection; only index 0 is used.
		return ReflectionHelpers.<float[]>getField(sensors, "m_GyroscopeOrientation")[0];
	}

	@Test
	public void sensorManager_integratesEachGyroscopeStepOnly() {
		Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		SensorManager device = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(device).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(device).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		shadowOf(device).addSensor(gyroscope);
		tiSensorManager sensors = new tiSensorManager(activity);
		long day = 86_400_000_000_000L;   // a day after boot, in ns
		// 1 rad/s about z for 20 ms
		sensors.onSensorChanged(SensorEventBuilder.newBuilder(gyroscope, new float[] { 0, 0, 1 }).setTimestamp(day).build());
		// Two computes 20 ms apart make one step: 1 rad/s × 0.02 s = 0.02 rad. The absolute value
		// lets either sign pass.
		sensors.computeGyroscopeOrientation(day);
		sensors.computeGyroscopeOrientation(day + 20_000_000L);
		assertEquals(0.02f, Math.abs(azimuth(sensors)), 1e-4f);

		assertTrue(sensors.acquireAccelerometer(true) && sensors.acquireCompass(true) && sensors.acquireGyroscope(true));
		sensors.setUpdateIntervalSensors(0);   // as fast as it goes
		assertTrue(sensors.acquireMotion(true));
		assertTrue(sensors.acquireMotion(false));

		// motion let go for 10 s: the first sample after it comes back starts a new step
		sensors.setUpdateIntervalSensors(1000);
		assertTrue(sensors.acquireMotion(true));
		sensors.onSensorChanged(SensorEventBuilder.newBuilder(gyroscope, new float[] { 0, 0, 1 }).setTimestamp(day + 40_000_000L).build());
		assertTrue(sensors.acquireMotion(false));
		assertTrue(sensors.acquireMotion(true));
		sensors.onSensorChanged(SensorEventBuilder.newBuilder(gyroscope, new float[] { 0, 0, 1 }).setTimestamp(day + 10_040_000_000L).build());
		// The two samples are 10 s apart. Integrating that gap as one step at 1 rad/s would give
		// about 10 rad, so a value under 0.1 shows the step started again.
		assertTrue("azimuth " + azimuth(sensors), Math.abs(azimuth(sensors)) < 0.1f);
		sensors.acquireMotion(false);
	}

	@Test
	public void cameraHandler_opensFrontCameraAndPassesPreviewFramesToEngine() throws Exception {
		start();
		assertTrue(component.isUsingFrontCamera());
		await("OnTrackingStatusChanged[not_tracked]");
		assertTrue(Host.showCamera(0.4f, 0));   // a dark frame with a bright subject in its middle
		Thread.sleep(50);
		assertTrue(Host.showCamera(0.4f, 0));
		await("OnTrackingStatusChanged[tracked]");

		// The camera the shadow is previewing; the engine's reported video size must match its
		// preview size.
		Camera camera = Host.ShadowDeviceCamera.previewing;
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		tiInterface sdk = tiInterface.getInstance();
		assertEquals(Arrays.asList(w, h), Arrays.asList(sdk.SDK_instanceVideocaptureGetWidth(), sdk.SDK_instanceVideocaptureGetHeight()));
		assertTrue(sdk.SDK_instanceVideocaptureGetFPS() > 0);

		component.terminate();
		component = null;
		// terminate must release the camera.
		assertTrue(shadowOf(camera).isReleased());
	}

	/** The GL view a fresh component makes after these requests ("NAME" or "NAME=argument"). */
	private tiSurfaceView initializedAfter(String... requests) {
		// Requests are posted before initialize creates the view. The component is terminated at
		// once, and only its view is kept for inspection.
		tiComponent c = new tiComponent(activity);
		for (String r : requests)
			c.postRequest(r.split("=")[0], r.contains("=") ? new String[] { r.split("=")[1] } : null);
		FrameLayout layout = new FrameLayout(activity);
		c.initialize(layout);
		tiSurfaceView view = surfaceView(layout);
		c.terminate();
		return view;
	}

	@Test
	public void postRequest_decodesFsaaClampsNegativeAndKeepsPreviousOnBadArgument() {
		String fsaa = tiComponent.REQ__SET_FSAA + "=";
		// 0x4 is read as 4 and -2 is clamped to 0. A bad later value leaves the earlier 8 in
		// place.
		assertEquals(4, initializedAfter(fsaa + "0x4").getFsaaUsed());
		assertEquals(0, initializedAfter(fsaa + "-2").getFsaaUsed());
		assertEquals(8, initializedAfter(fsaa + "8", fsaa + "bad").getFsaaUsed());
	}

	@Test
	public void postRequest_exclusionsApplyUnlessDisabled() {
		String fsaa = tiComponent.REQ__SET_FSAA + "=4";
		String scheme = tiComponent.REQ__SET_EGL_CONTEXT_SCHEME + "=GLES2_8888D";
		// this device as the exclusion tables would mark one: no FSAA, no GLES2_8888D
		tiHwSwInfo.SetFSAAIsExcludedAPriori(true);
		tiHwSwInfo.SetGLES2_8888DSupportWithExcludedAPrioriAs(true);
		try {
			assertEquals(0, initializedAfter(fsaa).getFsaaUsed());
			assertEquals(4, initializedAfter(fsaa, tiComponent.REQ__DISABLE_EXCLUSIONS_ON_FSAA).getFsaaUsed());
			// (the disable above lasts until enabled again)
			assertEquals(0, initializedAfter(fsaa, tiComponent.REQ__ENABLE_EXCLUSIONS_ON_FSAA).getFsaaUsed());
			// GLES2_8888D (alpha: a translucent window) falls back to GLES2_8880D (opaque) unless exclusions are off
			assertNotEquals(PixelFormat.TRANSPARENT, requestedFormat(initializedAfter(scheme)));
			assertEquals(PixelFormat.TRANSPARENT, requestedFormat(initializedAfter(scheme, tiComponent.REQ__DISABLE_EXCLUSIONS_ON_EGL_CONTEXT_SCHEME)));
		} finally {
			tiHwSwInfo.SetFSAAIsExcludedAPriori(false);
			tiHwSwInfo.SetGLES2_8888DSupportWithExcludedAPrioriAs(false);
			tiHwSwInfo.SetExclusionsAreUsed_FSAA(true);
			tiHwSwInfo.SetExclusionsAreUsed_EGLContext(true);
		}
	}

	private static int requestedFormat(SurfaceView view) {
		// The pixel format the view asked of its surface holder.
		return ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder().getRequestedFormat();
	}
}

/*
 * Runs an augmented-reality eyewear try-on screen. It builds the renderer over a viewport and
 * wires the control and header buttons. When the renderer reports initialization, it fills a
 * cover-flow carousel whose selections feed tryProduct. Lifecycle callbacks drive pause() and
 * play(): pause saves the renderer session and resets view state, and play restores it, sets
 * offline mode from connectivity and re-tries the last product. The shared State object is written
 * by click handlers and Listener callbacks and read by updateUI. Tracking callbacks switch between
 * the calibration panel and the carousel controller.
 */
package com.velroria.optimate;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;

import com.veltevio.trylive.GoogleAnalyticsManager;
import com.veltevio.trylive.Social;
import com.veltevio.trylive.TryLive.ViewportMode;
import com.veltevio.trylive.TryLiveContext;
import com.veltevio.trylive.data.ClientDataDataManager;
import com.veltevio.trylive.data.ProductDataManager;
import com.veltevio.trylive.eyewear.TryLiveEyewear;
import com.veltevio.trylive.home.TryLiveHome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class TryLiveEyewearActivity extends Activity
{
    /**
     * Tag by which onResume adds the wait fragment and onInitialized finds it again to remove it.
     */
    private static final String TAG_WAIT = "wait";
    private static final String TAG_SET = "set";
    private static final String TAG_PRODUCT = "product";
    private TryLiveEyewear trylive = null ;
    private TryLiveHome tryLiveHome = null ;
	private final State state = new State() ;
	private final UI ui = new UI() ;
	/**
	 * Last viewport index reported by onSelectedViewportChanged; button1 makes that viewport
	 * fullscreen when switching back to SINGLE.
	 */
	private Integer viewportIndex = 0 ;
    /**
     * Id of the product last tried, -1 before any. play() re-tries it only when it is above zero,
     * and button4 starts its URL search from it.
     */
    private Integer currentId= -1;
    private String session ;
    /**
     * Ids passed to setProduct since the last pause; only the first try of an id shows the load
     * indicator, and pause() clears the set.
     */
    private HashSet<String> products;
    /**
     * Product id to "product_url" client-data value, filled in onInitialized and read by button4.
     */
    private Map<Integer, String> productUrlMap ;
    /**
     * True between ACTION_DOWN and ACTION_UP on the carousel. While set, onItemSelected only
     * records the position, so dragging across items does not try each one.
     */
    private boolean isTouch = false;
    /**
     * Last carousel position reported by onItemSelected, -1 until the first selection.
     */
    private int currentPosition = -1;
    /**
     * Id last handed to setProduct; tryProduct ignores a repeat of it, and onResume clears it so
     * play() loads the product again.
     */
    private String previousPID = null;
    /**
     * Uid returned by setProduct, passed to unsetProduct when a different id is tried.
     */
    private String productUID = null;
	
	@Override
	protected void onCreate(Bundle bk) {
		super.onCreate(bk) ;
		setContentView(R.layout.trylive) ;
		
		ui.dfusion = (FrameLayout) findViewById(R.id.dfusion) ;
		ui.viewport = (FrameLayout) findViewById(R.id.viewport) ;
		ui.message = (TextView) findViewById(R.id.message);
		ui.load = findViewById(R.id.load);
		ui.rectangle = new Rectangle(this);
		ui.controller = (LinearLayout) findViewById(R.id.controller);
		ui.calibration = (RelativeLayout) findViewById(R.id.calibration);
		ui.header = (RelativeLayout) findViewById(R.id.header);
		
		FrameLayout rectangle = (FrameLayout) findViewById(R.id.rectangle) ;
		rectangle.addView(ui.rectangle) ;
		products = new HashSet<String>();
		session = null ;
		productUrlMap = new HashMap<Integer, String>();

		// Only run and up survive recreation, under the keys onSaveInstanceState writes; every
		// other State flag starts at its default.
		if(bk != null) {
			state.run = bk.getBoolean("state.run", false) ;
			state.up = bk.getBoolean("state.up", false) ;
		}
		
        // try to init the renderer
        TryLiveContext context = TryLiveContext.load(this, "TryLiveContext.properties") ;
        trylive = new TryLiveEyewear(this, context, ui.viewport) ;
        trylive.addListener(new Listener()) ;
        // state.up becomes true in onInitialized and is restored from the bundle, so after the
        // first initialization a recreated activity passes true here.
        trylive.initialize(state.up) ;
        GoogleAnalyticsManager ga = new GoogleAnalyticsManager(this);
        trylive.registerAnalyticsManager(ga);
        
        tryLiveHome = new TryLiveHome(this, context, ui.viewport);
        
        // state.track is still false here, so all four control buttons start disabled until
        // onTracked.
        updateUI();
		
        View v;
		v = ui.dfusion.findViewById(R.id.button1) ;
        v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				state.fs = false;
				// Toggles between SINGLE and SPLIT_4_VIEWS; on the way back to SINGLE, the
				// viewport last reported as selected fills the screen.
				state.mode = getNextMode(state.mode);
				trylive.setViewportMode(state.mode);
				if(state.mode == ViewportMode.SINGLE) {
					trylive.setFullscreen(viewportIndex);
				}

				updateUI() ;
			}
		});
		
		v = ui.dfusion.findViewById(R.id.button2) ;
        v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// showAR also reads this flag, so a later showAR does not restart video that this
				// button paused.
				state.pause = !state.pause ;
				if(state.pause) {
					trylive.pauseTrackingAndVideo() ;
				} else {
					trylive.resumeTrackingAndVideo() ;
				}
				updateUI() ;
			}
		});

		v = ui.dfusion.findViewById(R.id.button3) ;
        v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trylive.takePhoto();
			}
		});
		
		v = ui.dfusion.findViewById(R.id.button4) ;
        v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// no product URLs known: the search below would never end
				if(productUrlMap.isEmpty())
					return;
				// open the URL of the current product, or of the next id that has one
				Integer pid = currentId;
				// Ids are walked upward from currentId until one has a URL. Past the highest id that
				// has one, the walk goes on from the lowest.
				while(!productUrlMap.containsKey(pid))
				{
					// Example with keys {3, 7}: from currentId 8, 8 is not below 7, so the walk
					// jumps to 3; from -1 it steps through 0, 1 and 2 to 3.
					pid = pid < Collections.max(productUrlMap.keySet()) ? pid + 1 : Collections.min(productUrlMap.keySet());
				}
				
				String url = productUrlMap.get(pid);
				openURL(url);
			}
		});
		
		v = ui.header.findViewById(R.id.shop_button);
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				openURL(getString(R.string.shop_url));
			}
		});
		
		v = ui.header.findViewById(R.id.story_button);
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				openURL(getString(R.string.story_url));
			}
		});
		
		v = ui.header.findViewById(R.id.contact_button);
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				openURL(getString(R.string.contact_url));
			}
		}); 
	}

	@Override
	protected void onResume() {
		super.onResume() ;
		
		if(state.ready)
		{
			// With previousPID cleared, tryProduct in play() treats currentId as new and sets the
			// product again after a pause.
			previousPID = null;
			play() ;
		} else if(getFragmentManager().findFragmentByTag(TAG_WAIT) == null) {
			// Until onInitialized runs, one wait fragment tagged TAG_WAIT covers the view.
			// onInitialized removes it by that tag and sets ready, so later resumes call play()
			// directly.
			getFragmentManager().beginTransaction()
				.add(R.id.trylive, 
						new UpdateFragment(), 
						TAG_WAIT)
				.commit() ;
		}
		
		// The AR controls stay hidden until showAR, called at the end of onInitialized, sets run
		// and shows them.
		if(!state.run) {
			ui.dfusion.setVisibility(View.GONE);
		}
		
		updateUI() ;
	}

	@Override
	protected void onPause() {
		super.onPause() ;
		pause();
		this.session = null ;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The renderer is terminated only here; onPause merely pauses it.
		trylive.terminate();
	}
	
	@Override
	public void onSaveInstanceState(Bundle bk)
	{
		super.onSaveInstanceState(bk) ;
		bk.putBoolean("state.run", state.run) ;
		bk.putBoolean("state.up", state.up) ;
	}

	/***********************
	 * Utility Functions
	 **************************/
	
	private void play() {
        trylive.play() ;
        // On the first play, called from onInitialized, the session is still the null set in
        // onCreate.
        trylive.setSession(session);
        
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
        // No active network, or one neither connected nor connecting, puts the renderer offline
        // before any product is tried; otherwise it is online.
        trylive.setOffline(ni == null || !ni.isConnectedOrConnecting());
		
		// currentId is -1 until a product is tried, so the first play shows nothing but waits for
		// one; calibration is shown because tracking must be regained.
		if(currentId > 0)
		{
			showCalibration();
			tryProduct(String.valueOf(currentId));
		}
	}

	private void pause() {
        // The session must be read before the renderer is paused.
        this.session = trylive.getSession();
        trylive.pause() ;
		// Resetting these makes the next resume start in a single viewport, unpaused, with the
		// controls disabled until onTracked.
		products.clear();
		state.pause = false ;
		state.hide = false ;
		state.track = false ;
		state.fs = false ;
		state.mode = ViewportMode.SINGLE ;
	}

	private void updateUI() {
		// update the control buttons
		
		ImageButton b ;
		
		b = (ImageButton) ui.dfusion.findViewById(R.id.button1) ;
		// button1 shows the mode it would switch to: in SINGLE it shows the four-view image.
		ViewportMode m = getNextMode(state.mode) ;
		b.setImageResource(m == ViewportMode.SINGLE ? R.drawable.one_button : R.drawable.four_button) ;
		// Every control button is enabled only while the face is tracked.
		b.setEnabled(state.track);
		
		b = (ImageButton) ui.dfusion.findViewById(R.id.button2) ;
		b.setImageResource(state.pause ? R.drawable.play_button : R.drawable.puase_button) ;
		b.setEnabled(state.track);
		
		b = (ImageButton) ui.dfusion.findViewById(R.id.button3) ;
		b.setEnabled(state.track);
		
		b = (ImageButton) ui.dfusion.findViewById(R.id.button4) ;
		b.setEnabled(state.track);
		
		// The selection rectangle is shown only in split mode while tracked; its bounds come from
		// onSelectedViewportChanged.
		ui.rectangle.setVisibility(state.track && state.mode != ViewportMode.SINGLE ? View.VISIBLE : View.GONE);
	}
	
	private void showMessage(String txt) {
		ui.message.setText(txt);
		ui.message.setVisibility(View.VISIBLE);
	}

	private void hideMessage() {
		ui.message.setVisibility(View.GONE);
	}

	/**
	 * Counterpart of showAR: hides the controls, stops tracking and video, and clears run, which
	 * onSaveInstanceState keeps.
	 */
	void hideAR() {
		ui.dfusion.setVisibility(View.GONE);
		trylive.pauseTrackingAndVideo() ;
		state.run = false ;
	}

	/**
	 * updateUI runs before the controls become visible, so their images and enabled flags are
	 * current when shown.
	 */
	void showAR() {
		updateUI() ;
		ui.dfusion.setVisibility(View.VISIBLE) ;
		if(!state.pause)
			trylive.resumeTrackingAndVideo() ;
		state.run = true ;
	}

	TryLiveEyewear getTryLive() {
		return trylive ;
	}
	
	public void tryProduct(String pid) {
		
		// The home selection is cleared on every call, even a repeat of the same id.
		tryLiveHome.unsetSelectedProduct();
		
		// The previous product is unset only for another id, so a second try of the same id keeps
		// the glasses on.
		if(!pid.equals(previousPID))
			trylive.unsetProduct(productUID);
		if(!pid.equals(previousPID))
		{
			// setProduct takes the product's REFERENCE column, read from a single-row query by id,
			// rather than the id itself.
			Cursor cProducts = trylive.getDataManager().getProductDataManager().querySingle(pid, null, null, null, null);
			cProducts.moveToFirst();
			
			String ref = cProducts.getString(cProducts.getColumnIndex(ProductDataManager.REFERENCE));
			cProducts.close();
			Log.d("tryProducts", "Reference: "+ref);
			productUID = trylive.setProduct(ref);
			// onProductLoaded or onProductLoadingError hides the indicator shown here.
			if(!products.contains(pid))
			{
				products.add(pid) ;
				ui.load.setVisibility(View.VISIBLE);
			}
			
			// pid must be a decimal integer string, or Integer.valueOf throws
			// NumberFormatException.
			currentId = Integer.valueOf(pid);
			previousPID = pid;
			
			Log.d("tryProducts", "ID: "+pid);
		}
	}

	/***********************
	 * Internal Classes
	 **************************/
	
	private static final class State {
		public boolean hide = false ;
		public boolean pause = false ;
		public boolean run = false ;
		public boolean track = false ;
		/**
		 * True once the renderer has initialized; it is saved across recreation and passed to
		 * initialize.
		 */
		public boolean up = false ;
		/**
		 * Set only in onInitialized; onResume uses it to choose between calling play() and adding
		 * the wait fragment.
		 */
		public boolean ready = false ;
		public boolean fs = false ;
		public ViewportMode mode = ViewportMode.SINGLE ;
	}

	/**
	 * View references found once in onCreate; rectangle is built in code and added to the
	 * R.id.rectangle frame.
	 */
	private static final class UI {
		public FrameLayout dfusion = null ;
		public FrameLayout viewport = null ;
		public View load = null;
		public TextView message = null ;
		public Rectangle rectangle = null ;
		public LinearLayout controller = null;
		public RelativeLayout calibration = null;
		public RelativeLayout header = null;
	}
	
	/**
	 * Registered with trylive.addListener in onCreate; its methods react to renderer events.
	 */
	private final class Listener {
		/**
		 * play() runs before ready is set, then the wait fragment that onResume added under
		 * TAG_WAIT is removed.
		 */
		public void onInitialized() {
			play() ;
			state.ready = true ;
			FragmentManager fm = getFragmentManager() ;
			fm.beginTransaction()
				.remove(fm.findFragmentByTag(TAG_WAIT))
				.commit();
			trylive.getRootProductSet();
			state.up = true ;
			trylive.getDataManager().getProductSetDataManager();
			ProductDataManager pm = trylive.getDataManager().getProductDataManager();
			ClientDataDataManager cm = trylive.getDataManager().getClientDataDataManager();
			final List<String> ids ;
			final List<String> urlList ;
			List<String> nameList ;
			
			Cursor products = pm.queryAll(null, null, null, null) ;
			int c = products.getCount();
			// With no products, the carousel gets no adapter and no listeners.
			if(c > 0)
			{
				// The three lists are parallel by carousel position: item 2 shows urlList[2] and
				// nameList[2] and tries ids[2].
				ids = new ArrayList<String>(c);
				urlList = new ArrayList<String>(c);
				nameList = new ArrayList<String>(c);
				String pid;
				while(products.moveToNext())
				{
					pid = products.getString(products.getColumnIndex(ProductDataManager.ID));
					ids.add(pid);
					urlList.add(pm.getThumbnailUrlFromId(pid));
					nameList.add(pm.getMarketingNameFromId(pid));
				}

		        FancyCoverFlow fancyCoverFlow = (FancyCoverFlow) findViewById(R.id.fancyCoverFlow);
		        
		        fancyCoverFlow.setAdapter(new GlassesPagerAdapter(TryLiveEyewearActivity.this.getApplicationContext(), urlList, nameList));
		        // Returning false lets the carousel still handle scrolling and clicks after this
		        // listener sees the event.
		        fancyCoverFlow.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						int eventAction = event.getAction();
					      
					      switch (eventAction) {
					         // finger touches the screen
					         case MotionEvent.ACTION_DOWN:
					         {
								isTouch = true;
								break;
					         }	
					         // finger leaves the screen
					         case MotionEvent.ACTION_UP:
					         {
					        	// On lift, the item last reported by onItemSelected during the
					        	// drag is tried once.
					        	String pid = String.valueOf(ids.get(currentPosition));
					        	tryProduct(pid);
								isTouch = false;
								break;
					         }
							default:
								break;
					      }
						return false;
					}
				});
		        
		        fancyCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						
						// Outside a touch, each selection tries its product at once; during a
						// touch only the position is kept for ACTION_UP.
						if(!isTouch)
						{
							String pid = String.valueOf(ids.get(position));
							tryProduct(pid);
						}
						currentPosition = position;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		        
		        // The carousel extends Gallery, so onItemSelected fires once when a fling settles
		        // rather than for every item passed.
		        fancyCoverFlow.setCallbackDuringFling(false);
		        fancyCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
			        	// Tapping the current item again only clears the home selection, because
			        	// tryProduct skips a repeated id.
			        	String pid = String.valueOf(ids.get(position));
			        	tryProduct(pid);
					}
				});
			}	
			products.close();

			Cursor clients = cm.queryAll(null, null, null, null) ;
			c = clients.getCount();
			if(c > 0)
			{
				while(clients.moveToNext())
				{
					String name = clients.getString(clients.getColumnIndex(ClientDataDataManager.NAME));
					String value = clients.getString(clients.getColumnIndex(ClientDataDataManager.VALUE));
					String productID = clients.getString(clients.getColumnIndex(ClientDataDataManager.PRODUCTID));
					// Only rows named "product_url", in any case, are kept; a later row for the
					// same product overwrites an earlier one.
					if(name.equalsIgnoreCase("product_url"))
						productUrlMap.put(Integer.valueOf(productID), value);
				}
			}
			clients.close();
			
			// Calibration stays up until onTracked hides it and reveals the controller.
			showCalibration();
			showAR() ;
		}
		public void onProductLoaded(String uid) {
			// The load indicator is hidden on success and on failure alike.
			ui.load.setVisibility(View.GONE);
		}
		public void onProductLoadingError(String uid) {
			ui.load.setVisibility(View.GONE);
			Toast.makeText(TryLiveEyewearActivity.this, "Product '" + uid + "' loading failure", Toast.LENGTH_SHORT).show();
		}
		public void onScreenshotPerformed(String path) {
			// The image path from the renderer is shared with fixed message and title strings.
			Social social = new Social();
			social.shareImage(TryLiveEyewearActivity.this, path, "message", "title");
		}
		public void onTracked() {
			// Gaining tracking enables the controls and swaps calibration for the carousel; losing
			// it reverses both.
			state.track = true ;
			updateUI() ;
			hideMessage();
			hideCalibration();
		}
		public void onNotTracked() {
			state.track = false ;
			updateUI() ;
			showCalibration();
		}
		/**
		 * Distance and position warnings only refresh the buttons; no message is shown.
		 */
		public void onUserTooClose() {
			updateUI() ;
		}
		public void onUserTooFar() {
			updateUI() ;
		}
		public void onUserNotCentered() {
			updateUI() ;
		}
		public void onUserMustWait() {
			updateUI() ;
		}
		
		public void onSelectedViewportChanged(int vp, float x, float y, float w, float h) {
			viewportIndex = vp ;
			ui.rectangle.setPosition(x, y) ;
			ui.rectangle.setSize(w, h) ;
			// postInvalidate queues the redraw even if this callback runs off the UI thread.
			ui.rectangle.postInvalidate();
		}
	}

	private static final class Rectangle extends View {
		private static final float STROKE = 20 ;
		/**
		 * Alpha 128 draws the outline at about half opacity.
		 */
		private static final int COLOR = Color.argb(128, 153, 102, 50) ;

		private Paint paint = new Paint();
		private float x = 0 ;
		private float y = 0 ;
		private float w = 1 ;
		private float h = 1 ;

		Rectangle(Context context) {
			super(context);

			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(STROKE) ;
			paint.setColor(COLOR);
		}

		public void setPosition(float x, float y) {
			this.x = x ;
			this.y = y ;
		}

		public void setSize(float w, float h) {
			this.w = w ;
			this.h = h ;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			final float s2 = STROKE / 2 ;
			// The rectangle is inset by half the stroke so the stroke stays inside the viewport:
			// with x 0, w 200 and stroke 20, the path runs 10 to 190 and the stroke covers 0 to
			// 200.
			canvas.drawRect(x + s2, y + s2, x + w - s2, y + h - s2, paint);
		}
	}
	
	private ViewportMode getNextMode(ViewportMode mode) {
		// Two-way toggle: SINGLE maps to SPLIT_4_VIEWS and any other mode maps to SINGLE.
		return mode == ViewportMode.SINGLE ? ViewportMode.SPLIT_4_VIEWS : ViewportMode.SINGLE ;
	}
	
	private void showCalibration() {
		// Calibration and controller are always shown one at a time.
		ui.calibration.setVisibility(View.VISIBLE);
		ui.controller.setVisibility(View.GONE);
	}
	
	private void hideCalibration() {
		ui.calibration.setVisibility(View.GONE);
		ui.controller.setVisibility(View.VISIBLE);
	}
	
	private void openURL(String urlString)
	{
		Uri uri = Uri.parse(urlString);
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        // startActivity throws ActivityNotFoundException if no installed app can view the URI.
        startActivity(intent);
	}
}

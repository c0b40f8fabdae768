/*
 * Sets up EGL for a GLSurfaceView. makeEGLContextInitialization reads the renderer type and a
 * named scheme, then installs a context factory that asks for an OpenGL ES 2 context and, for
 * non-default schemes, a config chooser. When GLSurfaceView calls it, the chooser logs every
 * EGLConfig and keeps those that pass the caveat, ES2, window and channel-size tests. It then
 * picks an anti-aliasing level by stepping the sample count down from the requested one, falling
 * back to the first match and then to eglChooseConfig. The chooser writes the outer _fsaa_used, so
 * getFsaaUsed reports the real sample count only after GLSurfaceView has chosen a config.
 */
package ti.dfusionmobile.render;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class tiEGLContext{
	//====================================================================================================================
	// Constants
	//====================================================================================================================
	public static final String _egl_context_scheme__DEFAULT = "default";
	/**
	 * Scheme names are matched by exact string equality in tiEGLContextScheme; any other string
	 * gives an all-zero, non-GLES2 scheme.
	 */
	public static final String _egl_context_scheme__GLES2_8888D = "GLES2_8888D";
	public static final String _egl_context_scheme__GLES2_5650D = "GLES2_5650D";
	public static final String _egl_context_scheme__GLES2_8880D = "GLES2_8880D";
	
	//====================================================================================================================
	// Private 
	//====================================================================================================================
	private final static String LOGTAG = tiEGLContext.class.getName();
	private Context _ctx;
	/**
	 * Compared to the default scheme name, so a null value would throw when
	 * makeEGLContextInitialization runs.
	 */
	private String _requested_egl_context_scheme;
	/**
	 * Sample count to try first; zero or a negative value skips the anti-aliasing search in
	 * chooseConfig.
	 */
	private int _fsaa_requested = 0;
	/**
	 * Starts equal to the request, so it keeps that value when no custom chooser runs (default
	 * scheme), and chooseConfig overwrites it with the level it actually used.
	 */
	private int _fsaa_used = 0;		
	
	//====================================================================================================================
	// Constructor
	//====================================================================================================================
	public tiEGLContext(Context ctx, String requested_egl_context_scheme, int requested_fsaa)
	{
		_ctx = ctx;
		_requested_egl_context_scheme = requested_egl_context_scheme;
		_fsaa_requested = requested_fsaa;
		_fsaa_used = _fsaa_requested;
	}

	//====================================================================================================================
	// Main Processing of tiEGLContext
	//====================================================================================================================	
	public void makeEGLContextInitialization(GLSurfaceView sfv, tiRendererType rdType)
	{
		// Both names get the same ES2 setup; GLSurfaceView accepts these setters only before
		// setRenderer, so this must run first.
		if (rdType.getString().equals("TI_RENDERER_GLES2_withEGL") ||
			rdType.getString().equals("TI_RENDERER_GLES2"))
		{
			// With the default scheme only the context factory is replaced, so GLSurfaceView's own
			// config chooser picks the config and the requested FSAA is never applied or measured.
			if(_requested_egl_context_scheme.equals(_egl_context_scheme__DEFAULT))
			{
				Log.i(LOGTAG, "For EGL Context Initialization was requsted : gles / scheme / fsaa = GLES2 / DEFAULT / " + _fsaa_requested);	
				sfv.setEGLContextFactory(new ContextFactory(2));
			}
			else
			{
				Log.i(LOGTAG, "For EGL Context Initialization was requsted : gles / scheme / fsaa = GLES2 / " + _requested_egl_context_scheme + " / " + _fsaa_requested);
				tiEGLContextScheme scheme = new tiEGLContextScheme(_requested_egl_context_scheme);
				// Of the three named schemes only GLES2_8888D sets A to 8; the window surface must
				// carry alpha for such configs to be usable for on-screen blending.
				if(scheme.getA() > 0) /* alpha channel requested : the window surface has to be translucent */
				{
					Log.i(LOGTAG, "Info : Requested EGL context scheme '" + _requested_egl_context_scheme + "' requires window with alpha support : adding transparency flag");
					sfv.getHolder().setFormat(PixelFormat.TRANSPARENT);
				}
											
				// The chooser is an inner class, so it can update this object's _fsaa_used when
				// GLSurfaceView calls it on its GL thread.
				sfv.setEGLConfigChooser(new EGlConfigChooserGLES2(scheme));
				sfv.setEGLContextFactory(new ContextFactory(2));
			}
		}
		else 
		{
			// Nothing is installed here, so GLSurfaceView keeps its default chooser and factory.
			Log.e(LOGTAG, "tiSurfaceView : unknown Rendere type used " + rdType.getString());
		}			
	}	
	
	//====================================================================================================================
	// Internal Data Structure to describe EGL surface scheme and perform config matching
	//====================================================================================================================
	private class tiEGLContextScheme
	{
		/**
		 * Each size has an exact flag: true means the config value must equal the size, false
		 * means it must be at least that size.
		 */
		private int R = 0;
		private boolean Rexact = false;
		private int G = 0;
		private boolean Gexact = false;
		private int B = 0;
		private boolean Bexact = false;
		private int A = 0;
		private boolean Aexact = false;
		private int D = 0;
		private boolean Dexact = false;
		private boolean isGLES2 = false;
		private boolean isWindow = true;

		/**
		 * Always true, so chooseConfig rejects every config whose EGL_CONFIG_CAVEAT is not
		 * EGL_NONE.
		 */
		public boolean getIsIgnoreCaveats() {return true;} // EGL_NONE caveat is always required
		public boolean getIsGLES2() {return isGLES2;}
		/**
		 * Never changed from true, so every scheme demands EGL_WINDOW_BIT in the surface type.
		 */
		public boolean getIsWindow() {return isWindow;}
								
		public int getR() {return R;}	
		public boolean getRexact() {return Rexact;}

		public int getG() {return G;}	
		public boolean getGexact() {return Gexact;}
		
		public int getB() {return B;}
		public boolean getBexact() {return Bexact;}
		
		public int getA() {return A;}
		public boolean getAexact() {return Aexact;}
		
		public int getD() {return D;} 
		public boolean getDexact() {return Dexact;}

		public tiEGLContextScheme(String tiEGLContextSchemeName)
		{
			//------------------------------------------------------------------------------------------
			// GLES2 / 5650D => RGBA 5/6/5/0, depth at least 1
			//------------------------------------------------------------------------------------------
			if(tiEGLContextSchemeName.equals(_egl_context_scheme__GLES2_5650D))
			{
				isGLES2 = true;
				// The trailing Gexact = false overrides the earlier true, so red, blue and alpha
				// are matched exactly while green only needs at least 6; Dexact stays false, so
				// any depth of 1 or more passes. Example: R/G/B/A/D = 5/6/5/0/16 passes,
				// 8/8/8/0/24 fails on red.
				R = 5; Rexact = true; G = 6; Gexact = true; B = 5; Bexact = true; A = 0; Aexact = true; D = 1; Gexact = false; 
			}				
			else if(tiEGLContextSchemeName.equals(_egl_context_scheme__GLES2_8880D))
			{
				isGLES2 = true;
				R = 8; Rexact = true; G = 8; Gexact = true; B = 8; Bexact = true; A = 0; Aexact = true; D = 1; Gexact = false; 
			}				
			else if(tiEGLContextSchemeName.equals(_egl_context_scheme__GLES2_8888D))
			{
				isGLES2 = true;
				R = 8; Rexact = true; G = 8; Gexact = true; B = 8; Bexact = true; A = 8; Aexact = true; D = 1; Gexact = false; 
			}				
			else
			{
				// All sizes are zero and not exact, so any config passes the size tests and only
				// the caveat and window checks still filter.
				isGLES2 = false;
				R = 0; Rexact = false; G = 0; Gexact = false; B = 0; Bexact = false; A = 0; Aexact = false; D = 0; Gexact = false;
			}
		}		
	}

	//====================================================================================================================
	// ContextFactory to supply eglCreateContext() Android specific parameters
	//====================================================================================================================
	public static class ContextFactory implements GLSurfaceView.EGLContextFactory { 
        /**
         * Key for the client-version attribute of eglCreateContext; paired with the stored version
         * it selects the ES major version.
         */
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;        
        private int _iEGL_context_client_version;
        ContextFactory(int iEGL_context_client_version) { 
        	_iEGL_context_client_version = iEGL_context_client_version;
        } 
        
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) 
        { 
            Log.d(LOGTAG, "EGL Context Factory: Creating EGL context");
            // The eleven one-element arrays are thrown away; the call only logs the attributes of
            // the config chosen by GLSurfaceView.
            listEGLConfigAttribs(egl, display, eglConfig, new int[1], new int[1], new int[1], new int[1], new int[1], new int[1], new int[1], new int[1], new int[1], new int[1], new int[1],
            		             true, "EGL Context Factory : using config : ", -1);
            EGLContext context = null;
            
            try
            { 
            	// Drains any EGL error left from earlier calls, so the check after creation
            	// reports only errors from eglCreateContext.
            	checkEglError("EGL Context Factory : Before eglCreateContext", egl);
            	// With version 2 this asks for an OpenGL ES 2 context; EGL_NONE ends the attribute
            	// list.
            	int[] attrib_list = new int[] {EGL_CONTEXT_CLIENT_VERSION, _iEGL_context_client_version, EGL10.EGL_NONE};
            	context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
            	checkEglError("EGL Context Factory : After eglCreateContext", egl);
            } 
            catch(Exception e) 
            {
            	
            }
            
            // If eglCreateContext throws, the exception is swallowed and null is returned.
            return context; 
        } 
        
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) 
        { 
            egl.eglDestroyContext(display, context); 
        } 
    } 
	
	//====================================================================================================================
	// EGLConfigChooser to supply eglChooseConfig() Android specific parameters
	//====================================================================================================================	
	public class EGlConfigChooserGLES2 implements GLSurfaceView.EGLConfigChooser
	{
		tiEGLContextScheme _scheme;
		
		public EGlConfigChooserGLES2(tiEGLContextScheme scheme) {
			_scheme = scheme;
		}

		// Called by GLSurfaceView to pick the EGLConfig used for its surface
		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
		{
			// Identify the number of EGLConfigs available
			int[] numConfigs = new int[1];
			
			// With a null array this call only reports the total number of configs, which sizes
			// the arrays below.
			egl.eglGetConfigs(display, null, 0, numConfigs);
			int numberOfEGLConfigs = numConfigs[0];
			int[] samplesPerConfig = null;
			int[] sampleBufferPerConfig = null;
			Log.i(LOGTAG,"There are " + numberOfEGLConfigs + " configurations");
			
			// define array of configs and obtain
			EGLConfig[] eglConfigs = new EGLConfig[numberOfEGLConfigs];
			boolean[] supportedConfigs = new boolean[numberOfEGLConfigs];
			samplesPerConfig = new int[numberOfEGLConfigs];
			sampleBufferPerConfig = new int[numberOfEGLConfigs];
			// The second call fills eglConfigs; indices into all the per-config arrays match
			// indices into this array.
			egl.eglGetConfigs(display, eglConfigs, numberOfEGLConfigs, numConfigs);
			int iNumberOfMatchingConfigs = 0;
			                                            										
	        // One-element output arrays reused for every config; listEGLConfigAttribs overwrites
	        // them, so values are read before the next iteration.
	        int[] _r = new int[1];
	        int[] _g = new int[1];
	        int[] _b = new int[1];
	        int[] _a = new int[1];
	        int[] _d = new int[1];
	        int[] _s = new int[1];
	        
	        int[] _Rndt = new int[1];
	        int[] _Srft = new int[1];
	        int[] _Smplb = new int[1];
	        int[] _smpls = new int[1];
	        int[] _Cav = new int[1];
	        
			// Index of the earliest config that passes every test; used when no config supports
			// the requested FSAA.
			int _first_matching_config = -1;
					
			// loop over available configs, print the attribs of each and mark the matching ones
			for (int iNumConfig = 0; iNumConfig < numberOfEGLConfigs; iNumConfig++)
			{
				//Initialize values as bad - then detect the matching and print the attributes regardless if matched them or not
				supportedConfigs[iNumConfig] = false;
				
				// Logs and reads all attributes for this config, whether or not it matches.
				listEGLConfigAttribs(egl, display, eglConfigs[iNumConfig], _r, _g, _b, _a, _d, _s, _Rndt, _Srft, _Smplb, _smpls, _Cav, true, "   ", iNumConfig);
                
				// Assumed viable, then each test can only clear the flag; the == true guard in
				// every later test skips it once a config is rejected.
				supportedConfigs[iNumConfig] = true; 
                
                // now check caveat / gles2 / window / R/G/B/A/D against the scheme
                if (_scheme.getIsIgnoreCaveats())
                {
                	// Slow or non-conformant configs are always rejected, because
                	// getIsIgnoreCaveats returns true.
                	if (_Cav[0] != EGL10.EGL_NONE) // only configs without caveat
        				supportedConfigs[iNumConfig] = false; 
                }
                
                // Checks the ES2 bit in EGL_RENDERABLE_TYPE, only when the scheme asks for GLES2.
                if (supportedConfigs[iNumConfig] == true && _scheme.getIsGLES2() && // need config to be suitable for GLES2
    				(_Rndt[0] & EGL14.EGL_OPENGL_ES2_BIT) == 0)
    				supportedConfigs[iNumConfig] = false; 

                // Every scheme sets isWindow, so configs without window surface support are
                // dropped.
                if (supportedConfigs[iNumConfig] == true && _scheme.getIsWindow() && // need windows surface buffer
    				(_Srft[0] & EGL10.EGL_WINDOW_BIT) == 0)
    				supportedConfigs[iNumConfig] = false; 

                // Red, blue and alpha use a pair of tests each: exact mode rejects any other
                // value, otherwise smaller values are rejected.
                if (supportedConfigs[iNumConfig] == true && _scheme.getRexact() && _r[0] != _scheme.getR()) // exect equality
    				supportedConfigs[iNumConfig] = false;
                
                if (supportedConfigs[iNumConfig] == true && _scheme.getRexact() == false && _r[0] < _scheme.getR()) // at least equal or better
    				supportedConfigs[iNumConfig] = false; 

                // For the named schemes Gexact is false, so this exact test never rejects; the
                // next test enforces the minimum.
                if (supportedConfigs[iNumConfig] == true && _scheme.getGexact() && _g[0] != _scheme.getG()) // exect equality
    				supportedConfigs[iNumConfig] = false;
                
                if (supportedConfigs[iNumConfig] == true && _scheme.getGexact() == false && _g[0] < _scheme.getG()) // at least equal or better
    				supportedConfigs[iNumConfig] = false; 

                if (supportedConfigs[iNumConfig] == true && _scheme.getBexact() && _b[0] != _scheme.getB()) // exect equality
    				supportedConfigs[iNumConfig] = false;
                
                if (supportedConfigs[iNumConfig] == true && _scheme.getBexact() == false && _b[0] < _scheme.getB()) // at least equal or better
    				supportedConfigs[iNumConfig] = false;
                
                if (supportedConfigs[iNumConfig] == true && _scheme.getAexact() && _a[0] != _scheme.getA()) // exect equality
    				supportedConfigs[iNumConfig] = false;
                
                if (supportedConfigs[iNumConfig] == true && _scheme.getAexact() == false && _a[0] < _scheme.getA()) // at least equal or better
    				supportedConfigs[iNumConfig] = false;                 

                // Dexact is never set true, so depth is checked only as a minimum: 1 for the named
                // schemes, 0 otherwise.
                if (supportedConfigs[iNumConfig] == true && _scheme.getDexact() && _d[0] != _scheme.getD())// exect equality
    				supportedConfigs[iNumConfig] = false;
                
                if (supportedConfigs[iNumConfig] == true && _scheme.getDexact() == false && _d[0] < _scheme.getD()) // at least equal or better
    				supportedConfigs[iNumConfig] = false;                  

				if(supportedConfigs[iNumConfig] == true) // this config configures classical color / alpha / depth over a window surface 
				{
					if (_first_matching_config == -1) // remember the first matching config as fallback
						_first_matching_config = iNumConfig;
					iNumberOfMatchingConfigs++;
					// Sample data is kept only for matching configs; others keep 0 from array
					// creation and are skipped later through supportedConfigs.
					samplesPerConfig[iNumConfig] = _smpls[0]; // save samples for further fsaa match / choice
					sampleBufferPerConfig[iNumConfig] = _Smplb[0]; // save sample buffer support presence for further fsaa match / choice
					Log.i(LOGTAG, "   config # " + iNumConfig + " matches requested color/alpha/depth");
				}
			}
			
			int _selected_config_number = -1;
			// Reset before searching, so it stays 0 when no config with a sample buffer qualifies.
			_fsaa_used = 0;
			// Example: request 4 with matching configs that have 2 samples (with sample buffer)
			// and 0: candidates 4 and 3 find nothing, 2 selects the first such config and records
			// 2.
			int fsaa_candidate = _fsaa_requested;
			
			// Select final Config
			while(fsaa_candidate > 0)
			{
				//------------------------------------------------------------------------------------------
				// Config must support sample buffer extension to be able to perform fsaa
				//------------------------------------------------------------------------------------------ 
				boolean fsaa_in_support_found = false;
				// Scans in config order, so the lowest-index qualifying config wins for a
				// candidate.
				for (int config_index = 0; config_index < numberOfEGLConfigs; config_index++)
				{
					if(supportedConfigs[config_index] == false) /* must be viable config */
						continue;
					if(sampleBufferPerConfig[config_index] == 0) /* must support sample buffer */
						continue;
					// The loop runs only while the candidate is above 0, so a config qualifies
					// when it has a sample buffer and at least that many samples.
					if(fsaa_candidate == 0 && samplesPerConfig[config_index] == fsaa_candidate)
							fsaa_in_support_found = true;
					else if(samplesPerConfig[config_index] >= fsaa_candidate)
						fsaa_in_support_found = true;
					
					if(fsaa_in_support_found == false)
						continue;

					_selected_config_number = config_index;
					_fsaa_used = fsaa_candidate;
					break;
				}
				
				// Stops at the highest candidate that found a config; otherwise the next lower
				// count is tried.
				if (fsaa_in_support_found)
				{
					break;
				}				
				fsaa_candidate--;
			}

			// Without an FSAA-capable config, any matching config falls back to the first one,
			// with _fsaa_used left at 0.
			_selected_config_number = (_selected_config_number == -1 && iNumberOfMatchingConfigs > 0) ? _first_matching_config : _selected_config_number;
			EGLConfig final_choice = null;
			if(_selected_config_number != -1)
			{
				Log.i(LOGTAG, "Final choice : chosen config # " + String.valueOf(_selected_config_number));
				final_choice = eglConfigs[_selected_config_number];
			}
			else
			{
				// Reached only when no config passed the tests; EGL is asked instead for an ES2
				// window config with depth 8, no stencil and no multisampling.
				Log.i(LOGTAG, "Final choice : not successrful : could not choose explicitely a config, making default selection");
				EGLConfig[] default_configs = new EGLConfig[1];
				int[] num_config = new int[1];
				int[] attrib_list = new int[] 
			     {
			    	 EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,                EGL10.EGL_SURFACE_TYPE,    EGL10.EGL_WINDOW_BIT,
			    	 EGL10.EGL_DEPTH_SIZE,   8,                                          EGL10.EGL_STENCIL_SIZE,    0,
			    	 EGL10.EGL_SAMPLE_BUFFERS,  0,                                       EGL10.EGL_NONE,
			     };
				egl.eglChooseConfig(display, attrib_list, default_configs, 1, num_config);
				// Only one result is requested; if EGL finds none, the slot keeps its null from
				// array creation and null is returned.
				final_choice = default_configs[0];
			}
			return final_choice;
		}
	}
	
	//====================================================================================================================
	// UTILITY FUNCTIONS
	//====================================================================================================================
	private static void listEGLConfigAttribs(EGL10 egl, EGLDisplay display, EGLConfig eglConfig, 
	                                         int[] r, int[] g, int[] b, int[] a, int[] d, int[] s, int[] Rndt, int[] Srft, int[] Smplb, int[] smpls, int[] Cav,
	                                         boolean toBePrinted, String header, int iConfigNumber)
	{
        // Each query writes into element 0 of the given array, so callers must pass arrays of
        // length at least 1.
        egl.eglGetConfigAttrib(display, eglConfig, EGL10.EGL_RED_SIZE, r);
        egl.eglGetConfigAttrib(display, eglConfig, EGL10.EGL_GREEN_SIZE, g);
        egl.eglGetConfigAttrib(display, eglConfig, EGL10.EGL_BLUE_SIZE, b);
        egl.eglGetConfigAttrib(display, eglConfig, EGL10.EGL_ALPHA_SIZE, a);
        egl.eglGetConfigAttrib(display, eglConfig, EGL10.EGL_DEPTH_SIZE, d);
        egl.eglGetConfigAttrib(display, eglConfig, EGL10.EGL_STENCIL_SIZE, s);
        egl.eglGetConfigAttrib(display, eglConfig, EGL10.EGL_RENDERABLE_TYPE, Rndt);
        egl.eglGetConfigAttrib(display, eglConfig, EGL10.EGL_SURFACE_TYPE, Srft);
        egl.eglGetConfigAttrib(display, eglConfig, EGL10.EGL_SAMPLE_BUFFERS, Smplb);
        egl.eglGetConfigAttrib(display, eglConfig, EGL10.EGL_SAMPLES, smpls);
        egl.eglGetConfigAttrib(display, eglConfig, EGL10.EGL_CONFIG_CAVEAT, Cav);
        if (toBePrinted)
        {
        	String strPrint = "";
        	strPrint += header;
        	// -1 marks a call without a config index, such as the one from the context factory.
        	if (iConfigNumber != -1)
        		strPrint += "# " + String.valueOf(iConfigNumber) + " : ";
        	strPrint += " R / G / B / A / D / S = " + r[0] + " / " + g[0] + " / " + b[0] + " / " + a[0] + " / " + d[0] + " / " + s[0];
        	strPrint += "; RNDT / SRFT / SMPLB / SMPLS = " + Rndt[0] + " / " + Srft[0] + " / " + Smplb[0] + " / " + smpls[0];
        	// Any caveat other than EGL_NONE is printed as its raw integer.
        	strPrint += "; CAV = " + ((Cav[0] != EGL10.EGL_NONE) ? Cav[0] : "EGL_NONE") + ";"; 
        	Log.i(LOGTAG, strPrint);
        }
	}	                                    

    private static void checkEglError(String prompt, EGL10 egl) 
    {
        int error = EGL10.EGL_SUCCESS;
        // eglGetError returns and clears one pending error per call, so this loop logs every
        // queued error until EGL_SUCCESS.
        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) 
        {
            Log.e(LOGTAG, String.format("%s: EGL error: 0x%x", prompt, error));
        }
    }  
    
    public int getFsaaRequested() {return _fsaa_requested;}
    /**
     * Gives the requested value until chooseConfig runs, then the sample count actually chosen, or
     * 0.
     */
    public int getFsaaUsed() {return _fsaa_used;}
}

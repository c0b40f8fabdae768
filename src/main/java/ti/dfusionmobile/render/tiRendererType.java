/*
 * Maps a renderer name to the numeric code passed to the SDK when an instance is opened, and maps
 * the code back to a name for logs; any name other than TI_RENDERER_GLES2_withEGL gives code 2.
 */
package ti.dfusionmobile.render;

public class tiRendererType 
{
	// Strings
	public static final String TI_RENDERER_GLES2               = "TI_RENDERER_GLES2";
	public static final String TI_RENDERER_GLES2_withEGL       = "TI_RENDERER_GLES2_withEGL";

	// Codes
	private static final int TI_RENDERER_GLES2__CODE               = 2;
	private static final int TI_RENDERER_GLES2_withEGL__CODE       = 1;

	private final int _code;

	public tiRendererType(String renderType)
	{
		// A null name throws here because equals is called on it.
		if( renderType.equals(TI_RENDERER_GLES2_withEGL) )
		{
			_code = TI_RENDERER_GLES2_withEGL__CODE;
		}
		else if( renderType.equals(TI_RENDERER_GLES2) )
		{
			_code = TI_RENDERER_GLES2__CODE;
		}
		else // default one
		{
			_code = TI_RENDERER_GLES2__CODE;
		}
	}

	public int getCode()
	{
		return _code;
	}

	public String getString()
	{
		switch( _code )
		{
		case TI_RENDERER_GLES2_withEGL__CODE : return TI_RENDERER_GLES2_withEGL;
		case TI_RENDERER_GLES2__CODE : return TI_RENDERER_GLES2;
		default: return "Unknown";
		}
	}
	
	/**
	 * Every code gives EGL client version 2, which tiSurfaceView passes to
	 * setEGLContextClientVersion.
	 */
	public int getCorrespondingEGLVersion()
	{
		switch( _code )
		{
		case TI_RENDERER_GLES2_withEGL__CODE : return 2;
		case TI_RENDERER_GLES2__CODE : return 2;
		default: return 2;
		}
	}
}

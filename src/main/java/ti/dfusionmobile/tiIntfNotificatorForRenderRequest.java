package ti.dfusionmobile;

/**
 * Implemented by the view that renders; the camera calls it for each new frame so that a view
 * rendering only on request draws again.
 */
public interface tiIntfNotificatorForRenderRequest
{
	/**
	 * Called for every camera frame, so it should do little more than request the render.
	 */
	public void postRenderRequest();
}

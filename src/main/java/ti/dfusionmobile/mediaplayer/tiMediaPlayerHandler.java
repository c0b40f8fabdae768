package ti.dfusionmobile.mediaplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import java.util.HashMap;
import java.util.Map;

import ti.dfusionmobile.render.tiSurfaceView;

/**
 * Videos the engine plays, one MediaPlayer each, keyed by the file name the engine gives. Each
 * video is drawn into a SurfaceTexture: updateSurfTexImage, called on the GL thread just before
 * the engine renders, makes the textures and latches the newest frames (updateTexImage leaves the
 * video bound to GL_TEXTURE_EXTERNAL_OES).
 */
public class tiMediaPlayerHandler
{
	private static final String LOGTAG = tiMediaPlayerHandler.class.getName();
	/**
	 * This is the value of GLES11Ext.GL_TEXTURE_EXTERNAL_OES, the target a SurfaceTexture's
	 * texture must be bound to.
	 */
	private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;

	private final tiSurfaceView _surfaceView;
	private final Context _ctx;
	private final Map<String, Video> _videos = new HashMap<String, Video>();

	/**
	 * frameAvailable is set on the listener's thread and cleared on the GL thread, so both
	 * accesses lock the Video.
	 */
	private static class Video implements SurfaceTexture.OnFrameAvailableListener
	{
		final MediaPlayer player = new MediaPlayer();
		SurfaceTexture texture = null; // made on the GL thread
		int textureName = 0;
		boolean frameAvailable = false;

		public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture)
		{
			frameAvailable = true;
		}

		synchronized boolean takeFrame()
		{
			// Reading and clearing happen under one lock. A frame arriving just after sets the
			// flag again for the next pass, so it is not lost.
			boolean available = frameAvailable;
			frameAvailable = false;
			return available;
		}
	}

	public tiMediaPlayerHandler(tiSurfaceView surfaceView, Context ctx)
	{
		_surfaceView = surfaceView;
		_ctx = ctx;
	}

	/**
	 * The name is a path or a URI; a video already attached under that name is kept.
	 */
	public synchronized void attachVideo(String file)
	{
		// A null name is ignored.
		if (file == null || _videos.containsKey(file))
			return;

		Video video = new Video();
		try
		{
			video.player.setDataSource(_ctx, Uri.parse(file));
			// prepare() runs synchronously while the handler's lock is held.
			video.player.prepare();
			_videos.put(file, video);
		}
		catch (Exception e)
		{
			Log.e(LOGTAG, "Could not open video " + file + ": " + e);
			// A failed open stores nothing, so a later attach under the same name tries again.
			video.player.release();
		}
	}

	/**
	 * Offset in milliseconds from the start of the video.
	 */
	public synchronized void offsetVideo(String file, int offset)
	{
		Video video = _videos.get(file);
		if (video != null)
			video.player.seekTo(offset);
	}

	public synchronized void playVideo(String file)
	{
		Video video = _videos.get(file);
		if (video != null)
			video.player.start();
	}

	public synchronized void pauseVideo(String file)
	{
		Video video = _videos.get(file);
		// Pausing is skipped when the player is not playing.
		if (video != null && video.player.isPlaying())
			video.player.pause();
	}

	public synchronized void loopVideo(String file, boolean loop)
	{
		Video video = _videos.get(file);
		if (video != null)
			video.player.setLooping(loop);
	}

	public synchronized void removeVideo(String file)
	{
		Video video = _videos.remove(file);
		if (video != null)
			release(video);
	}

	public synchronized void cleanALL()
	{
		for (Video video : _videos.values())
			release(video);
		_videos.clear();
	}

	/**
	 * GL thread only.
	 */
	public synchronized void updateSurfTexImage()
	{
		for (Video video : _videos.values())
		{
			// The texture is made on the first GL pass after attach, because glGenTextures needs
			// the current context. Until then the player has no surface.
			if (video.texture == null)
			{
				int[] names = new int[1];
				GLES20.glGenTextures(1, names, 0);
				GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, names[0]);
				video.textureName = names[0];
				video.texture = new SurfaceTexture(names[0]);
				video.texture.setOnFrameAvailableListener(video);
				Surface surface = new Surface(video.texture);
				video.player.setSurface(surface);
				surface.release();
			}
			if (video.takeFrame())
				video.texture.updateTexImage();
		}
	}

	private void release(Video video)
	{
		// The player is released first, so nothing draws into the texture while it is being
		// released.
		video.player.release();
		if (video.texture != null)
		{
			video.texture.release();
			// The texture belongs to the GL context: delete it on the GL thread
			final int[] names = { video.textureName };
			_surfaceView.queueEvent(new Runnable()
			{
				public void run()
				{
					GLES20.glDeleteTextures(1, names, 0);
				}
			});
		}
	}
}

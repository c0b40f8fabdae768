package ti.dfusionmobile.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ti.dfusionmobile.tiInterface;

/**
 * Ids come from two sources: add_media keys players by their resource id, and add_media_fs hands
 * out ids from _next_id starting at 1.
 */
public class tiSoundManager {

	private static final String LOGTAG = tiSoundManager.class.getName();

	// TODO: This should be some configuration?
	public static final int MAX_SIMULTANEOUS_SOUNDS = 50;

	// TODO: set this flag from configuration.
	// If True: will use file descriptors to open and load sounds in tiSoundManager
	// if not - will provide full path to MediaPlayer and let it worry about file. 
	public static boolean _bIsWantedUsingFileDescriptors= false;

	private Context _ctx;
	
	private HashMap<Integer, MediaPlayer> _sounds;

	/**
	 * Keeps list of sounds paused after onScenePause() command has been called
	 * So that they can be retrieved upon onScenePlay()
	 */
	private static ArrayList<Integer> _onScenePausedSounds;

	int _next_id;

	// Current and maximum volume of the music stream
	public float _streamVolumeCurrent;
	public float _streamVolumeMax;

	public tiSoundManager(Context context) {
		_ctx = context;
		_next_id = 1;
		_sounds = new HashMap<Integer, MediaPlayer>();
		_onScenePausedSounds = new ArrayList<Integer>();
	}


	/**
	 * Registers this instance with the native side before reading volumes. The music stream levels
	 * are read only once here and are not refreshed later.
	 */
	public void init() {
		Log.i(LOGTAG, "SoundManager going to register with native SoundManager from tid=" + Thread.currentThread().getId());

		tiInterface.getInstance().SDK_instanceRegisterSoundManager(this, "ti/dfusionmobile/sound/tiSoundManager");
		
		Log.i(LOGTAG, "SoundManager register done");

        // Read the music stream volume levels
        AudioManager audio = (AudioManager) _ctx.getSystemService(Context.AUDIO_SERVICE);
        _streamVolumeCurrent = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        _streamVolumeMax = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	/*
	 * Load using res id
	 * returns the res id, which is used as the id of this sound.
	 * If error will return -1...
	 */
	public int add_media(int resid) {
		// A resource id of 0 is rejected, so 0 is never used as a key here. isPlaying and
		// setVolume use 0 to mean all sounds.
		if (resid == 0){
			return -1;
		}

		Log.i(LOGTAG, "SoundManager: accessing sounds");
		MediaPlayer mp = MediaPlayer.create(_ctx, resid);

		if(mp == null){
			return -1;
		}

		if (_sounds != null) {
			if (mp != null) {
				// A player already loaded for this resource id is replaced and released.
				MediaPlayer previous = _sounds.put(resid, mp);
				if (previous != null)
					previous.release();
			}
		}

		return resid;
	}
	
	
	

	/*
	 * Tries to load media from filesystem 
	 * returns the id of the loaded sound,
	 * -1 if it was not able to load the media
	 */
	
	public int add_media_fs(String filepath) {
		int id = -1;
		MediaPlayer mp = null;

		Log.i(LOGTAG, "SoundManager Adding media filepath: " + filepath);
		
		if (_sounds != null && _sounds.size() >= MAX_SIMULTANEOUS_SOUNDS) {
			Log.e(LOGTAG, "SoundManager Too much media loaded.");
		}
		else {
			try {
				mp = new MediaPlayer();
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				
				// The exists and canRead results are only logged. A missing or unreadable file
				// shows up as an IOException from setDataSource or prepare, and the method then
				// releases the player and returns -1.
				if(!_bIsWantedUsingFileDescriptors){
					File file = new File(filepath);
					boolean canRead = file.canRead();
					boolean exists = file.exists();
					Log.i(LOGTAG, "SoundManager file [" + filepath + "] exists: " +  exists + " and can be read:" + canRead);
					
					// The id is taken before setDataSource, so a failed load still uses up its id.
					// Ids are never reused.
					id = _next_id;
					_next_id++;
					mp.setDataSource(filepath);
				}
				else{
					FileInputStream fis = new FileInputStream(filepath);
					Log.i(LOGTAG, "SoundManager filestream [" + filepath + "]");
					
					id = _next_id;
					_next_id++;
					try {
						mp.setDataSource(fis.getFD());
					} finally {
						fis.close();
					}
				}
				
				// prepare() is synchronous, so a returned id can be played right away.
				mp.prepare();
				mp.setLooping(false);
				
				if (_sounds != null) {
						_sounds.put(id, mp);
				}
			}
			
			catch (IOException e) {
				Log.e(LOGTAG, "SoundManager Exception when trying to load/prepare a sound: " + e);
				if (mp != null) mp.release();
				return -1;
			}
			catch (IllegalStateException e) {
				Log.e(LOGTAG, "SoundManager Exception when trying to load/prepare a sound: " + e);
				if (mp != null) mp.release();
				return -1;
			}

		}
		return id;
	}

	
	/**
	 * Called when set to background - sound should be
	 * paused. But OpenGL thread still sends commands to
	 * sound system, it will play all sounds in background if
	 * we don't take prevent it and take charge:
	 * Looks for all playing media and save their ids in onScenePausedSounds
	 * Onscene play will know which sounds all needs to be resumed on Play command from GL
	 */
	public void onScenePause(){
		if (_sounds != null) {
			for (Map.Entry<Integer, MediaPlayer> entry : _sounds.entrySet()) {
				MediaPlayer  m = entry.getValue();
				if (isPlaying(m)){
					pause(m);
					_onScenePausedSounds.add(entry.getKey());
				}
			}
		}
	}
	
	/**
	 * Opposite to onScenePause: should be called when OpenGL resumes (onScenePlay).
	 * All sounds that were playing by the time it was paused will continue to play
	 */
	public void onScenePlay(){
		for (Integer id : _onScenePausedSounds){
			play(id.intValue());
		}
		_onScenePausedSounds.clear();
	}


	/**
	 * Should be called when Scene is closed: all sounds and media should get eliminated from memory
	 */
	public void onSceneClose(){

		if (_onScenePausedSounds != null){
			_onScenePausedSounds.clear();
		}
		
		if (_sounds != null) {
			for (Map.Entry<Integer, MediaPlayer> entry : _sounds.entrySet()) {
				MediaPlayer  m = entry.getValue();
				stop(m);
				if (m != null){
					m.release();
				}
				entry.setValue(null);
			}
			_sounds.clear();
		}
		Log.i(LOGTAG, "onSceneClose : end");
	}
	
	
	/**
	 * plays sound id
	 * @param id
	 * @return true if no error was detected
	 */
	public boolean play(int id){
		boolean no_error = false;

		if (_sounds == null) {
			no_error = false;
		}
		else if (id < 0) {
			no_error = false;
		}
		else {
			MediaPlayer mp = _sounds.get(id);

			if (mp == null) {
				no_error = false;
			}
			else {
				if (!mp.isPlaying()) {
					mp.start();
				}
				no_error = true;
			}
		}
		return no_error;
	}


	/**
	 * Pause sound
	 * @param mp
	 * @return true if the sound was playing and got paused
	 */
	private boolean pause(MediaPlayer  mp) {
		boolean did_pause = false;
		if (mp != null){
			if (mp.isPlaying()) {
				mp.pause();
				did_pause = true;
			}
		}else {
			did_pause = false;
		}
		return did_pause;
	}
	/**
	 * Returns false if the id is unknown or the sound was not playing.
	 */
	public boolean pause(int id){
		boolean no_error = true;
		no_error = _sounds != null;

		if (no_error) {
			no_error = id >= 0;
		}

		MediaPlayer mp = null;

		if (no_error) {
			mp = _sounds.get(id);
			no_error = mp != null;
		}

		no_error = no_error ? pause(mp) : no_error;
		return no_error;
	}

	

	/**
	 * Stop sound and move back to beginning
	 * @param mp
	 * @return true if the sound was playing and got stopped
	 */
	private boolean stop(MediaPlayer  mp) {

		boolean did_stop = false;
		if (mp != null) {
			if (mp.isPlaying()) {
				mp.stop();

				// A stopped MediaPlayer cannot start again until it is prepared, so the player is
				// re-prepared here to keep it playable through play(). Only a playing player is
				// stopped. A paused one is left paused and keeps its position.
				try {
					mp.prepare();
				}
				catch (IOException e) {
					Log.e(LOGTAG, "SoundManager Exception when trying to stop a sound.");
				}
				catch (IllegalStateException e) {
					Log.e(LOGTAG, "SoundManager Exception when trying to stop a sound.");
				}

				did_stop = true;
			}
		}
		else {
			did_stop = false;
		}
		return did_stop;
	}
	
	/**
	 * An unknown id passes null to stop(MediaPlayer), which returns false.
	 */
	public boolean stop(int id){
		boolean no_error = true;
		no_error = _sounds != null;

		if (no_error) {
			no_error = id >= 0;
		}

		no_error = no_error ? stop(_sounds.get(id)) : false;

		return no_error;
	}


	private boolean isPlaying(MediaPlayer mp) {
		boolean isPlaying = false;
		if (mp != null) {
			isPlaying = mp.isPlaying();
		}
		return isPlaying;
	}
	public boolean isPlaying(int id){
		boolean no_error = true;
		no_error = _sounds != null;
		
		if (no_error) {
			no_error = _sounds.size() != 0;
		}
		
		if (no_error) {
			no_error = id >= 0;
		}

		boolean isPlaying = false;
		if (no_error) {
			// An id of 0 means "is any sound playing"; the loop stops at the first playing player.
			// An empty map returns false.
			if(id == 0){
				// 0 id means: is any sound playing
				Iterator<MediaPlayer> it = _sounds.values().iterator();
				while(it.hasNext() && !isPlaying){
					isPlaying = isPlaying(it.next());
				}
			}
			else {
				MediaPlayer mp = _sounds.get(id);
				isPlaying = isPlaying(mp);
			}
		}

		no_error = no_error ? isPlaying : false;

		return no_error;
		
	}
	/**
	 * Sets the volume on this player. This API is recommended for balancing the output of audio streams within an application. 
	 * Unless you are writing an application to replace the built-in media players, you should never need to set the streamwide volume. 
	 * In the case of the MediaPlayer, we expect you to have 1 instance of them, which is 'sound' volume.
	 * 
	 * @param id: sound id. 0 means 'all sounds'
	 * @param volume: its absolute value has to be within range of [0.0, 3.0]
	 * @return
	 * 0 no error,
	 * 1 passed in volume was out of bounds 0-3 scope -> ignored operation,
	 * -1 passed id was not valid
	 */
	public int setVolume(int id, float volume) {
		int hasError = 0;
		
		if (_sounds == null) {
			hasError = 0;
		}
		else if (id < 0) {
			hasError = -1;
		}
		else {
			// the sign of the passed volume is ignored
			volume = Math.abs(volume);
			if(volume < 0.0 || volume > 3.0){
				Log.i(LOGTAG, "SoundManager setVolume out of bounds : 0.0 to 3.0 is allowed, but passed "+volume+" = ignoring");
				hasError = 1;
			}
			else {
				// 0 id means setVolume for all entries...
				if(!_sounds.isEmpty()){
					if (id != 0 && !_sounds.isEmpty()){
						MediaPlayer mp = _sounds.get(id);
						if(mp != null ){
							mp.setVolume(volume, volume);
						}
					}
					else{
						Collection<MediaPlayer> players = _sounds.values();
						Iterator itr = players.iterator();
						while(itr.hasNext()){
							MediaPlayer mp = (MediaPlayer) itr.next();
							if(mp != null ){
								mp.setVolume(volume, volume);
							}
						}	
					}
				}
				hasError = 0;
			}
		}
		return hasError;
	}

	public boolean setLooping(int id, boolean looping) {
		boolean no_error = true;
		no_error = _sounds != null;

		if (no_error) {
			no_error = id >= 0;
		}

		MediaPlayer mp = null;

		if (no_error) {
			mp = _sounds.get(id);
			no_error = mp != null;
		}
		
		if(no_error){
			mp.setLooping(looping);
		}
		
		return no_error;
	}


	/**
	 * Returns 0 if the seek was issued and -1 for a negative or unknown id.
	 */
	public int seekTo(int id, int ms) {
		boolean no_error = true;
		no_error = _sounds != null;

		if (no_error) {
			no_error = id >= 0;
		}

		MediaPlayer mp = null;

		if (no_error) {
			mp = _sounds.get(id);
			no_error = mp != null;
		}
		
		if(no_error){
			mp.seekTo(ms);
		}
		
		return no_error ? 0 : -1;
	}

	/**
	 * A wrapper around android java sound manager that does nothing. Just to initially test C++ -> Java interaction
	 * @param id: some ID
	 * @return true always
	 */
	private boolean java_test_fun(int id)
	{
		System.out.println("tiSoundManager Java to JNI communication test: " + "JNI bridge established: " + id);
		return true;
	}
}

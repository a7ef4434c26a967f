/*
 * Plays a video through an Android MediaPlayer into an external texture for Unity, and reports
 * player events back to Unity by name. The caller binds a texture ID with setMediaPlayerSurface,
 * registers a target object and callback method names with prepareToLoad, then calls load. Load
 * sets the data source and starts preparing in the background, and the prepared callback tells
 * Unity that play may be called. The MediaPlayer listeners forward events through
 * UnitySendMessage, while the SurfaceTexture listener only raises a flag.
 * renderUpdateMediaPlayerSurface clears that flag, copies the new frame into the texture and
 * reports the first frame once per load.
 */
package kr.co.dordanor.unityvideotexture;

import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

public class UnityVideoPlayer {
    /**
     * Tag used for every Log.d call in this class.
     */
    private static String LOGTAG = "UnityVideoTexture";

    /**
     * Created with the object and reused for every load; the other methods all act on this one
     * instance.
     */
    private MediaPlayer _mediaPlayer = new MediaPlayer();

    private Surface _surface;
    private SurfaceTexture _surfaceTexture;
    /**
     * Stays 0 until setMediaPlayerSurface runs.
     */
    private int _mediaPlayerSurfaceTextureID = 0;

    /**
     * Set only at the end of prepareToLoad and never cleared, so one registration serves all later
     * loads.
     */
    private boolean _preparedToLoad;

    private String _url;
    private boolean _isStreamingAsset;
    /**
     * Name of the Unity object that receives UnitySendMessage; the _callback fields below hold
     * method names on that object.
     */
    private String _objectToReceiveCallback;
    private String _callbackPrepared;
    private String _callbackFirstFrameAvailable;
    private String _callbackVideoSizeChanged;
    private String _callbackBufferingStart;
    private String _callbackBufferingEnd;
    private String _callbackPlaybackCompleted;
    private String _callbackErrorOccurred;

    /**
     * Volatile because onFrameAvailable writes it on one thread and the render update reads it on
     * another.
     */
    private volatile boolean _frameAvailable = false;
    private boolean _firstFrameAvailable = false;

    public UnityVideoPlayer() {
        _preparedToLoad = false;
    }

    public void setMediaPlayerSurface(int textureID) {
        // Reset puts the player back in the idle state, which drops any loaded source, so a video
        // must be loaded again after the surface changes.
        _mediaPlayer.reset();

        // _surface and _surfaceTexture are always assigned together, so checking one is enough to
        // release both.
        if (_surface != null) {
            _surface.release();
            _surfaceTexture.release();
        }
        _surfaceTexture = new SurfaceTexture(textureID);
        _surface = new Surface(_surfaceTexture);
        _mediaPlayer.setSurface(_surface);

        // Only sets a flag here, because updateTexImage must run on the thread whose GL context
        // owns the texture.
        _surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                _frameAvailable = true;
            }
        });

        _mediaPlayerSurfaceTextureID = textureID;
    }

    public void prepareToLoad(String url, boolean isAsset, String objectToReceiveCallback,
                              String callbackPrepared,
                              String callbackFirstFrameAvailable,
                              String callbackVideoSizeChanged,
                              String callbackBufferingStart,
                              String callbackBufferingEnd,
                              String callbackPlaybackCompleted,
                              String callbackErrorOccurred) {
        _url = url;
        _isStreamingAsset = isAsset;
        _objectToReceiveCallback = objectToReceiveCallback;
        _callbackPrepared = callbackPrepared;
        _callbackFirstFrameAvailable = callbackFirstFrameAvailable;
        _callbackVideoSizeChanged = callbackVideoSizeChanged;
        _callbackBufferingStart = callbackBufferingStart;
        _callbackBufferingEnd = callbackBufferingEnd;
        _callbackPlaybackCompleted = callbackPlaybackCompleted;
        _callbackErrorOccurred = callbackErrorOccurred;

        // Each call replaces the listeners set by an earlier call, and they read the callback
        // fields only when an event fires.
        _mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer player) {
                UnityPlayer.UnitySendMessage(_objectToReceiveCallback, _callbackPrepared, "");
            }
        });

        _mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // Width and height are not passed on; Unity can read them through getVideoWidth
                // and getVideoHeight.
                UnityPlayer.UnitySendMessage(_objectToReceiveCallback, _callbackVideoSizeChanged, "");
            }
        });

        _mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            public boolean onInfo(MediaPlayer mp, int what, int extra) {

                // Returning true marks the two buffering codes as handled; every other info code
                // returns false.
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        UnityPlayer.UnitySendMessage(_objectToReceiveCallback, _callbackBufferingStart, "");
                        return true;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        UnityPlayer.UnitySendMessage(_objectToReceiveCallback, _callbackBufferingEnd, "");
                        return true;
                    default:
                        return false;
                }
            }
        });

        _mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            // Builds text from both codes, for example what 1 with extra MEDIA_ERROR_IO gives
            // "error(1) : IO", and what 1 with extra 5 gives "error(1) : unknown(5)".
            private String errorMsg(int what, int extra) {
                String msg = "";
                if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
                    msg = "server died";
                else
                    msg = "error(" + what + ")";

                msg += " : ";
                if (extra == MediaPlayer.MEDIA_ERROR_IO)
                    msg += "IO";
                else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED)
                    msg += "malformed";
                else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED)
                    msg += "unsupported";
                else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT)
                    msg += "timed out";
                else
                    msg += "unknown(" + extra + ")";

                return msg;
            }

            public boolean onError(MediaPlayer mp, int what, int extra) {
                UnityPlayer.UnitySendMessage(_objectToReceiveCallback, _callbackErrorOccurred, errorMsg(what, extra));
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });

        _mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mediaPlayer) {
                UnityPlayer.UnitySendMessage(_objectToReceiveCallback, _callbackPlaybackCompleted, "");
            }
        });

        _preparedToLoad = true;
    }

    /**
     * Does nothing unless prepareToLoad ran first. setDataSource needs the player idle, so call
     * reset after a stop or an earlier load. Any exception is printed and sent to the error
     * callback.
     */
    public void load() {
        if (_preparedToLoad) {
            try {
                // Clearing both flags lets the first-frame callback fire again for the new source.
                _frameAvailable = false;
                _firstFrameAvailable = false;

                if (_isStreamingAsset) {
                    Log.d(LOGTAG, "open the file : " + _url);
                    // openFd reads an asset packed in the APK and throws if the asset is missing.
                    AssetFileDescriptor afd = UnityPlayer.currentActivity.getAssets().openFd(_url);
                    if (afd != null) {
                        try {
                            _mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        } finally {
                            // Closes the descriptor even when setDataSource throws.
                            afd.close();
                        }
                    } else {
                        Log.d(LOGTAG, "cannot open the file : " + _url);
                    }
                } else {
                    Log.d(LOGTAG, "open the URL : " + _url);
                    _mediaPlayer.setDataSource(UnityPlayer.currentActivity, Uri.parse(_url));
                }

                // Returns at once; the prepared listener fires when preparing finishes, and errors
                // arrive through the error listener.
                _mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                // Exceptions thrown here go to the same error callback as the listener errors, as
                // exception text.
                UnityPlayer.UnitySendMessage(_objectToReceiveCallback, _callbackErrorOccurred, e.toString());
            }
        } else {
            Log.d(LOGTAG, "not prepared to load");
        }
    }

    /**
     * Only valid once the prepared callback has fired.
     */
    public void play() {
        _mediaPlayer.start();
    }

    public void pause() {
        _mediaPlayer.pause();
    }

    public void resume() {
        // Start continues from the paused position, so resume and play use the same call.
        _mediaPlayer.start();
    }

    public void stop() {
        // After stop the player needs preparing again, and this class only prepares inside load,
        // so call reset and then load.
        _mediaPlayer.stop();
    }

    public void reset() {
        _mediaPlayer.reset();
    }

    public int getMediaPlayerSurfaceTextureID() {
        return _mediaPlayerSurfaceTextureID;
    }

    /**
     * Returns 0 until the video size is known.
     */
    public int getVideoWidth() {
        return _mediaPlayer.getVideoWidth();
    }

    public int getVideoHeight() {
        return _mediaPlayer.getVideoHeight();
    }

    public boolean isPlaying() {
        return _mediaPlayer.isPlaying();
    }

    public void renderUpdateMediaPlayerSurface() {
        // Clearing the flag after the check still works if a frame arrives in between, because
        // updateTexImage takes the newest frame.
        if (_frameAvailable) {
            if (!_firstFrameAvailable) {
                // Sent once per load, at the first update that finds a frame.
                UnityPlayer.UnitySendMessage(_objectToReceiveCallback, _callbackFirstFrameAvailable, "");
                _firstFrameAvailable = true;
            }

            _frameAvailable = false;
            // Copies the latest frame into the texture bound to the ID from setMediaPlayerSurface,
            // on the calling thread's GL context.
            _surfaceTexture.updateTexImage();
        }
    }
}

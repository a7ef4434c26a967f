/*
 * Plays one video through UnityVideoPlayer from start to finish, doing what the game would do. It
 * can add an asset folder to the activity, then prepares and loads the video named by the "video"
 * system property. It runs Robolectric's main looper past preparation, then plays, and steps the
 * looper and renderUpdateMediaPlayerSurface together until isPlaying turns false. Every message
 * the player sends is printed by UnityPlayer.UnitySendMessage.
 */
package kr.co.dordanor.unityvideotexture;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The README's example, not a test: it does the game's part and asserts nothing. The README tells
 * how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityVideoPlayerExample {
    @Test
    public void play() {
        // Sends the plug-in's log lines to the same console as the printed messages, so both read
        // in order.
        ShadowLog.stream = System.out;
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        String assets = System.getProperty("assets");
        if (assets != null) {
            // addAssetPath is a hidden AssetManager method, called by reflection so that the
            // folder's files open as assets; the isAsset argument below is true only when that
            // folder was given.
            ReflectionHelpers.callInstanceMethod(UnityPlayer.currentActivity.getAssets(), "addAssetPath",
                    ClassParameter.from(String.class, new File(assets).getAbsolutePath()));
        }
        // Robolectric's media player stands in for the device: every source is a video of three
        // seconds, prepared in a tenth of a second, and a call in the wrong state is an error.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));

        UnityVideoPlayer player = new UnityVideoPlayer();
        player.setMediaPlayerSurface(1);
        player.prepareToLoad(System.getProperty("video"), assets != null, "VideoScreen", "OnPrepared",
                "OnFirstFrameAvailable", "OnVideoSizeChanged", "OnBufferingStart", "OnBufferingEnd",
                "OnPlaybackCompleted", "OnErrorOccurred");
        player.load();
        // The provider prepares every source in 100 ms, so 200 ms of looper time makes sure
        // onPrepared has run before play.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        player.play();
        // The render thread's part, frame by frame.
        while (player.isPlaying()) {
            // Each step is 1000 / 30 = 33 ms, so the three-second video ends after about 91 steps
            // and isPlaying stops the loop.
            ShadowLooper.idleMainLooper(1000 / 30, TimeUnit.MILLISECONDS);
            player.renderUpdateMediaPlayerSurface();
        }
    }
}

/*
 * Checks which Unity messages UnityVideoPlayer sends, and when, by capturing System.out, where
 * UnitySendMessage prints each one, and comparing it with the expected calls. setUp gives every
 * test a new player on surface 7, prepared for a URL. All sources share one three-second MediaInfo
 * with 100 ms preparation, and a test can schedule events on it before loading. Time moves only
 * when idle runs the main looper, so each assertSent sees exactly what the listeners posted up to
 * that point. Private fields are reached through ReflectionHelpers to fire listeners and frames
 * directly.
 */
package kr.co.dordanor.unityvideotexture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class UnityVideoPlayerTest {
    private final ByteArrayOutputStream _sent = new ByteArrayOutputStream();
    private final PrintStream _stdout = System.out;
    /**
     * The provider returns this same object for every source, so buffer underruns or errors a test
     * schedules on it apply to that test's next load.
     */
    private final ShadowMediaPlayer.MediaInfo _video = new ShadowMediaPlayer.MediaInfo(3000, 100);
    private UnityVideoPlayer _player;

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        ShadowMediaPlayer.setMediaInfoProvider(source -> _video);
        // Autoflush makes each println land in _sent before assertSent reads it.
        System.setOut(new PrintStream(_sent, true));
        _player = new UnityVideoPlayer();
        _player.setMediaPlayerSurface(7);
        prepareToLoad("http://localhost/clip.mp4", false);
    }

    @After
    public void tearDown() {
        // Without this, later tests would print into a buffer no one reads.
        System.setOut(_stdout);
    }

    private void prepareToLoad(String url, boolean isAsset) {
        _player.prepareToLoad(url, isAsset, "Screen", "Prepared", "FirstFrame", "SizeChanged",
                "BufferingStart", "BufferingEnd", "Completed", "Error");
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    // The messages sent since the last call, as "Method(message)" each.
    private void assertSent(String... messages) {
        StringBuilder expected = new StringBuilder();
        for (String message : messages)
            expected.append("UnitySendMessage Screen.").append(message).append(System.lineSeparator());
        // The whole buffer is compared, so an extra message fails too, and a call with no
        // arguments asserts that nothing was sent.
        assertEquals(expected.toString(), _sent.toString());
        _sent.reset();
    }

    private MediaPlayer mediaPlayer() {
        // The field name must match UnityVideoPlayer's, so renaming that field breaks these tests.
        return ReflectionHelpers.getField(_player, "_mediaPlayer");
    }

    // The device renders a frame into the player's SurfaceTexture.
    private void frame() {
        SurfaceTexture texture = ReflectionHelpers.getField(_player, "_surfaceTexture");
        // postEventFromNative is the static hook native code calls when a frame is ready; it posts
        // the texture's frame-available callback to the looper, which idle(1) then runs.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        idle(1);
    }

    private void loadPlaying() {
        _player.load();
        idle(100);
        _player.play();
        // Clears Prepared here, so callers start from an empty buffer.
        assertSent("Prepared(\"\")");
    }

    @Test
    public void setMediaPlayerSurfaceDropsThePlayingVideo() {
        loadPlaying();
        _player.setMediaPlayerSurface(9);
        assertEquals(9, _player.getMediaPlayerSurfaceTextureID());
        assertFalse(_player.isPlaying());
        // 4000 ms is past the three-second end, so a Completed message would show up if the old
        // video were still playing.
        idle(4000);
        assertSent();
    }

    @Test
    public void loadOfAUrlSendsPreparedOnlyAfterPrepareToLoad() {
        new UnityVideoPlayer().load();
        // A player that was never given prepareToLoad only logs under this tag and sends nothing.
        assertEquals("not prepared to load", ShadowLog.getLogsForTag("UnityVideoTexture").get(0).msg);
        _player.load();
        assertSent();
        idle(100);
        assertSent("Prepared(\"\")");
    }

    @Test
    public void loadOfAStreamingAssetSendsPreparedWhenTheAssetsHoldIt() {
        ReflectionHelpers.callInstanceMethod(UnityPlayer.currentActivity.getAssets(), "addAssetPath",
                ClassParameter.from(String.class, getClass().getResource("/assets.zip").getPath()));
        prepareToLoad("missing.mp4", true);
        _player.load();
        idle(100);
        // A missing asset arrives as Error, carrying the exception's text.
        assertSent("Error(\"java.io.FileNotFoundException: missing.mp4\")");
        prepareToLoad("clip.mp4", true);
        _player.load();
        idle(100);
        assertSent("Prepared(\"\")");
    }

    @Test
    public void playPauseResumeStopAndResetFollowThePlayer() {
        loadPlaying();
        assertTrue(_player.isPlaying());
        idle(1000);
        _player.pause();
        assertFalse(_player.isPlaying());
        // 1000 ms has played. While paused, 5000 ms pass without reaching the end, so nothing is
        // sent.
        idle(5000);
        assertSent();
        _player.resume();
        assertTrue(_player.isPlaying());
        idle(2000);
        // 1000 + 2000 ms reaches the three-second end, so Completed is sent.
        assertSent("Completed(\"\")");
        assertFalse(_player.isPlaying());
        _player.play();
        _player.stop();
        assertFalse(_player.isPlaying());
        // After completion, a play and stop followed by reset leave the player ready to load, and
        // loadPlaying checks that Prepared comes again.
        _player.reset();
        loadPlaying();
        assertTrue(_player.isPlaying());
    }

    @Test
    public void bufferingStartAndEndAreSentAndOtherInfoIsNotConsumed() {
        // Underrun from 500 to 700 ms of playback: 600 ms crosses its start, and 200 ms more
        // crosses its end.
        _video.scheduleBufferUnderrunAtOffset(500, 200);
        loadPlaying();
        idle(600);
        assertSent("BufferingStart(\"\")");
        idle(200);
        assertSent("BufferingEnd(\"\")");
        MediaPlayer.OnInfoListener info = ReflectionHelpers.getField(shadowOf(mediaPlayer()), "infoListener");
        // Returning false leaves other info codes unhandled, and nothing is sent for them.
        assertFalse(info.onInfo(mediaPlayer(), MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING, 0));
        assertSent();
    }

    @Test
    public void errorsSendTheirTextAndNoCompletion() {
        // At 1000 ms, MEDIA_ERROR_UNKNOWN with extra -5. The expected text shows what as error(1)
        // and the unrecognized extra as unknown(-5). Idling 4000 ms then proves no Completed
        // follows.
        _video.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, -5);
        loadPlaying();
        idle(4000);
        assertSent("Error(\"error(1) : unknown(-5)\")");
        ShadowMediaPlayer shadow = shadowOf(mediaPlayer());
        shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, MediaPlayer.MEDIA_ERROR_IO);
        // With what given as 1, each known extra code is named in the text.
        shadow.invokeErrorListener(1, MediaPlayer.MEDIA_ERROR_MALFORMED);
        shadow.invokeErrorListener(1, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        shadow.invokeErrorListener(1, MediaPlayer.MEDIA_ERROR_TIMED_OUT);
        assertSent("Error(\"server died : IO\")", "Error(\"error(1) : malformed\")",
                "Error(\"error(1) : unsupported\")", "Error(\"error(1) : timed out\")");
    }

    @Test
    public void aSizeChangeIsSentAndGivesTheVideoSize() {
        loadPlaying();
        // The shadow holds the size getVideoWidth and getVideoHeight return, so it is set before
        // the listener, taken from MediaPlayer's own field, is called directly.
        ReflectionHelpers.setField(shadowOf(mediaPlayer()), "videoWidth", 640);
        ReflectionHelpers.setField(shadowOf(mediaPlayer()), "videoHeight", 360);
        MediaPlayer.OnVideoSizeChangedListener sizeChanged =
                ReflectionHelpers.getField(mediaPlayer(), "mOnVideoSizeChangedListener");
        sizeChanged.onVideoSizeChanged(mediaPlayer(), 640, 360);
        assertSent("SizeChanged(\"\")");
        assertEquals(640, _player.getVideoWidth());
        assertEquals(360, _player.getVideoHeight());
    }

    @Test
    public void theFirstFrameIsSentOnceALoad() {
        loadPlaying();
        // No frame has arrived yet, so updating sends nothing.
        _player.renderUpdateMediaPlayerSurface();
        assertSent();
        frame();
        _player.renderUpdateMediaPlayerSurface();
        assertSent("FirstFrame(\"\")");
        frame();
        // A second frame in the same load sends nothing.
        _player.renderUpdateMediaPlayerSurface();
        assertSent();
        // reset followed by a new load arms FirstFrame again.
        _player.reset();
        loadPlaying();
        frame();
        _player.renderUpdateMediaPlayerSurface();
        assertSent("FirstFrame(\"\")");
    }
}

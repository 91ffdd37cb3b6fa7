/*
 * Drives an engine through the interfaces a host feeds it: battery, missed calls and messages,
 * music, the accelerometer, a content provider binder and video playback. It then checks the
 * variables, element positions, pixels, host calls and video events that result. Robolectric's
 * ShadowMediaPlayer and ShadowSensor supply media and sensor behaviour, and idling the main looper
 * advances their clock. events and players collect what the video tests observe.
 */
package com.galrator.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galrator.engine.interfaces.IEngineBitmap;
import com.galrator.engine.interfaces.IMusic;
import com.galrator.engine.interfaces.IVideoState;
import com.galrator.engine.sdk.Engine;
import com.galrator.engine.view.EngineVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostFeedTest {
    private final TestControl control = new TestControl();
    private final Engine engine = control.getEngine();
    private final List<String> events = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /**
     * Advancing the main looper's clock runs posted work, including the simulated playback of
     * ShadowMediaPlayer.
     */
    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A DOWN followed by an UP at the same point, both at time 0, counts as one tap.
     */
    private static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void batteryCallsAndMessagesReachVariablesAndElements() {
        control.load("host/feed.xml");
        engine.getBatteryInterface().onBatteryLevelChange(80);
        engine.getBatteryInterface().onBatteryStateChange(2);
        engine.getCallAndMmsInterface().onMissedCallChange(3);
        engine.getCallAndMmsInterface().onUnreadSmsChange(7);
        assertEquals("80", engine.getVariableManagerValue("battery_level"));
        assertEquals("2", engine.getVariableManagerValue("battery_state"));
        assertEquals("3", engine.getVariableManagerValue("call_missed_count"));
        assertEquals("7", engine.getVariableManagerValue("sms_unread_count"));
        View bat = engine.getViewByName("bat");
        // bat's x follows the battery level 80 and its y the unread message count 7.
        assertEquals(80f, bat.getTranslationX(), 0);
        assertEquals(7f, bat.getTranslationY(), 0);
    }

    @Test
    public void musicWidgetShowsHostStateAndSendsKeys() {
        control.musicSupport = true;
        View root = control.load("host/music.xml");
        IMusic music = engine.getMusicInterface();
        IEngineBitmap cover = control.getBitmap(20, 20, Bitmap.Config.ARGB_8888);
        cover.getBitmap().eraseColor(Color.YELLOW);
        music.onSetCover(cover);
        music.onSetTitle("ab");
        music.onSetSinger("abcd");
        Bitmap shot = TestControl.draw(root); // the group is at 10,100
        assertEquals(Color.YELLOW, shot.getPixel(20, 110));
        // Red at 30,220 is the play key, shown while the host has not reported playing.
        assertEquals(Color.RED, shot.getPixel(30, 220)); // not playing yet: play, pause hidden
        float title = engine.getViewWidthValue(engine.getViewByName("music_display"));
        // Each text sizes itself to its content, so the 4-letter singer is wider than the 2-letter
        // title.
        assertTrue(title > 0);
        assertTrue(engine.getViewWidthValue(engine.getViewByName("music_singer")) > title);

        // The tap sends musicPlay, and once the host reports playing the same spot shows the green
        // pause key.
        tap(root, 30, 220);
        music.onSetIsPlaying(true);
        assertEquals(Color.GREEN, TestControl.draw(root).getPixel(30, 220));
        tap(root, 30, 220);
        tap(root, 80, 220); // next has no Pressed state
        tap(root, 130, 220); // prev has no Normal state
        // The host calls are checked in order, one per tap.
        assertEquals(Arrays.asList("musicPlay", "musicPause", "musicNext", "musicPrev"), control.calls);

        root = control.load("host/music_keys.xml"); // a key with no states at all
        music.onSetIsPlaying(true);
        tap(root, 20, 20);
        // calls keeps growing across loads, so the keyless widget's call is the fifth entry.
        assertEquals("musicPause", control.calls.get(4));
    }

    @Test
    public void musicWidgetDroppedWithoutSupport() {
        ViewGroup root = (ViewGroup) control.load("host/music.xml");
        // Without musicSupport the music element is dropped and no music control exists, so taps
        // and host state send nothing.
        assertEquals(0, root.getChildCount());
        assertNull(engine.mEngineUtil.mMusicControl);
        tap(root, 70, 120);
        engine.getMusicInterface().onSetIsPlaying(true);
        assertTrue(control.calls.isEmpty());
    }

    @Test
    public void accelerometerMovesBoundVariables() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(sensor);
        control.load("host/binders.xml");
        // Loading a theme that binds the accelerometer registers the control as its listener.
        assertTrue(shadowOf(sensors).hasListener(control, sensor));

        for (int i = 0; i < 3; i++) {
            // For example, x reads 1.5: 0 goes to 0.4 and then 0.8, and then 0.7 is left, which is
            // under 1, so it stops. z reads -3 and reaches -1.2 after three readings.
            control.onSensorChanged(SensorEventBuilder.newBuilder(sensor, new float[] {1.5f, 9f, -3f}).build());
        }
        // 0.4 a reading, only while at least 1 away: x stops at 0.8, z goes on
        assertEquals(0.8f, engine.getVariableValue("ax"), 1e-4);
        assertEquals(-1.2f, engine.getVariableValue("az"), 1e-4);

        // Pausing unregisters the sensor listener, and resuming registers it again.
        control.onPause();
        assertFalse(shadowOf(sensors).hasListener(control));
        control.onResume();
        assertTrue(shadowOf(sensors).hasListener(control, sensor));
    }

    @Test
    public void contentProviderBinderReachesHost() {
        control.load("host/binders.xml");
        // The binder's attributes reach the host as a single call, which TestControl records as
        // this string.
        assertEquals(Arrays.asList("provider:sms|a,b|read=0|x,y|date|name|v1,v2|e1,e2"), control.calls);
    }

    /** Registers the videos (1 s, or 2 s for two.mp4) and records players and video states. */
    private View loadVideo() {
        // The media info keys must match the full path that loadVideo builds from the theme folder
        // and src.
        String dir = new File(TestControl.theme("host/video.xml")).getParent() + "/";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + "clip.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 10));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + "two.mp4"), new ShadowMediaPlayer.MediaInfo(2000, 10));
        // Each player's shadow is recorded in creation order, so index 0 is v's player and index 1
        // is w's.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        engine.setVideoStateListener(new IVideoState() {
            public void onPrepared(String name) {
                events.add("prepared:" + name);
            }

            public void onCompletion(String name) {
                events.add("done:" + name);
            }

            public void onSoundChangedByUser(String name, float sound) {
                events.add("sound:" + name + ":" + sound);
            }
        });
        View root = control.load("host/video.xml");
        // 10 ms is enough for prepareAsync to complete, so both videos are prepared on return.
        idle(10);
        return root;
    }

    @Test
    public void videoPlaysWithHostLifecycle() {
        loadVideo();
        assertEquals(Arrays.asList("prepared:v", "prepared:w"), events);
        assertTrue(engine.isVideoPlaying("v"));
        idle(500);
        // 500 ms into the 1000 ms clip gives a progress of 0.5.
        assertEquals(0.5f, engine.getCurProcess("v"), 0.01f);
        control.onPause();
        // Pausing the engine stops the player, so the 100 ms idle does not advance it, and
        // resuming continues at 0.5.
        assertFalse(engine.isVideoPlaying("v"));
        idle(100);
        control.onResume();
        assertTrue(engine.isVideoPlaying("v"));
        assertEquals(0.5f, engine.getCurProcess("v"), 0.01f);

        // 600 ms more runs past the end of v's 1 s clip, so v completes once and stays stopped,
        // while the looping w keeps playing.
        idle(600);
        assertTrue(events.containsAll(Arrays.asList("done:v", "done:w")));
        assertEquals(1, engine.getCurPlayCount("v"));
        assertFalse(engine.isVideoPlaying("v"));
        assertTrue(engine.isVideoPlaying("w")); // loops
        engine.setVideoSound("v", 0.3f);
        // setVideoSound changes only v's player.
        assertEquals(0.3f, players.get(0).getLeftVolume(), 0);
        assertEquals(1f, players.get(1).getLeftVolume(), 0);
    }

    @Test
    public void videoCommandsSetSoundPlayAndSource() {
        View root = loadVideo();
        // The keys along y 110 set v's sound to 0.5, pause it, play it and change its source, in
        // that order.
        tap(root, 10, 110);
        assertEquals(0.5f, players.get(0).getLeftVolume(), 0);
        // A sound set by a command is reported to the host as onSoundChangedByUser.
        assertEquals(Arrays.asList("prepared:v", "prepared:w", "sound:v:0.5"), events);
        assertTrue(engine.isVideoPlaying("v"));
        tap(root, 60, 110);
        assertFalse(engine.isVideoPlaying("v"));
        tap(root, 110, 110);
        assertTrue(engine.isVideoPlaying("v"));

        tap(root, 160, 110);
        // until the new source is prepared, the default bitmap shows, if it can be read
        EngineVideoView video = (EngineVideoView) engine.getObjectByName("v");
        // A default bitmap that cannot be read must not break the draw.
        video.addDefaultBitmap("none.png");
        TestControl.draw(root);
        video.addDefaultBitmap("blue.png");
        assertEquals(Color.BLUE, TestControl.draw(root).getPixel(6, 7));
        idle(1010);
        assertTrue(engine.isVideoPlaying("v"));
        // After 1010 ms the new source is prepared and playing, and the position is half of
        // two.mp4's 2 s.
        assertEquals(0.5f, engine.getCurProcess("v"), 0.01f); // of two.mp4's 2 s
    }
}

/*
 * Exercises the engine's lifecycle under Robolectric, using the paused main looper as the clock:
 * each test loads a theme through a TestControl host and then advances time with idle. The
 * animation test checks that ticks only advance between onResume and onPause, and that a frame
 * sequence steps on a fixed period. The second test covers onStop and onStart, the refresh of
 * clock variables, and onDestroy. The third covers BaseEngineControl's bitmap cache: reuse per
 * path, scaling and recycling. JUnit builds a new instance for each test, so every test gets its
 * own host and engine from the field initialisers.
 */
package com.galrator.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.galrator.engine.interfaces.IEngineBitmap;
import com.galrator.engine.sdk.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Calendar;

/** Animations, the lifecycle calls and BaseEngineControl's bitmaps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LifecycleTest {
    private final TestControl c = new TestControl();
    private final Engine e = c.getEngine();

    /**
     * idleFor runs each task posted to the main looper that falls due within the next ms
     * milliseconds, and moves the clock on by that much; animation frames and delayed posts only
     * happen through this.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The translation of the element named pos, which the tests use as the measure of animation
     * progress.
     */
    private float x() {
        return e.getViewByName("pos").getTranslationX();
    }

    /**
     * The current value of a Calendar field, zero-padded to two digits, for example hour 7 gives
     * "07"; this is the form the tests expect the engine's clock variables to take.
     */
    private static String two(int field) {
        return String.format("%02d", Calendar.getInstance().get(field));
    }

    @Test
    public void animationsPlayWhileResumed() {
        View root = c.load("elements/anim.xml");
        idle(200);
        assertEquals(0, x(), 0); // no ticks before onResume
        // The pixel at (5, 305) turns from red to blue as the animations run, so what is drawn
        // follows the animation and not only the view properties.
        assertEquals(Color.RED, TestControl.draw(root).getPixel(5, 305));
        c.onResume();
        idle(300); // half of the 1000 ms animations, which started at load
        // The tolerances of 2 or 3 allow for where the last frame tick landed within the 300 ms.
        assertEquals(50, x(), 2);
        assertEquals(100, e.getViewByName("pos").getTranslationY(), 3);
        assertEquals(0.5, e.getViewByName("alpha").getAlpha(), 0.02);
        assertEquals(50, e.getViewByName("rot").getRotation(), 2);
        assertEquals(50, e.getViewWidthValue(e.getViewByName("size")), 2);
        assertEquals(50, e.getVariableValue("v"), 2);
        assertEquals(0.5, e.getViewByName("gi").getAlpha(), 0.02); // on a group
        assertEquals(Color.BLUE, TestControl.draw(root).getPixel(5, 305));
        // The position and the variable are captured at the pause; 500 ms of idling must leave
        // both exactly unchanged.
        c.onPause();
        float x = x();
        float v = e.getVariableValue("v");
        idle(500);
        assertEquals(x, x(), 0);
        assertEquals(v, e.getVariableValue("v"), 0);
        c.onResume();
        idle(100);
        // Only growth is checked after resuming, not a position.
        assertTrue(x() > x);

        // frames s0 to s5 drawn into a VirtualScreen: the next one every 100 ms, however often
        // the view was drawn while loading; s5.png is missing and draws nothing
        List<Integer> colours = new ArrayList<>();
        // Maps each frame image's first pixel to its index; index 5 gets 0, the transparent pixel
        // drawn for the missing s5.
        for (int i = 0; i < 5; i++) {
            colours.add(BitmapFactory.decodeFile(TestControl.theme("elements/s" + i + ".png")).getPixel(0, 0));
        }
        colours.add(0);
        // The starting frame is found by its colour because the number of draws during loading
        // doesn't fix which frame is showing.
        int frame = colours.indexOf(TestControl.draw(root).getPixel(5, 405));
        for (int i = 0; i < 6; i++) {
            idle(100);
            // Each 100 ms must advance exactly one frame, wrapping through modulo 6, so frame 4 is
            // followed by 5 and then by 0; the assignment inside the assertion carries the frame
            // into the next round.
            assertEquals((frame + 1) % 6, frame = colours.indexOf(TestControl.draw(root).getPixel(5, 405)));
        }
    }

    @Test
    public void stopStartAndDestroy() {
        c.load("elements/anim.xml");
        c.onResume();
        idle(300);
        // onStop puts pos back to 0 after 300 ms of motion, and it stays there while stopped.
        e.onStop();
        assertEquals(0, x(), 0);
        idle(300);
        assertEquals(0, x(), 0);
        e.onStart();
        idle(300);
        // About 30 after 300 ms, against 50 after 500 ms in the other test, so the animation runs
        // again from its start rather than from where it stopped.
        assertEquals(30, x(), 4);

        assertEquals(two(Calendar.HOUR_OF_DAY), e.getVariableManagerValue("hour24"));
        // A minute that can't occur is written; a minute of idling lets the engine's clock refresh
        // put the real minute back.
        e.setVariableManagerValue("minute", "99");
        idle(60000);
        assertEquals(two(Calendar.MINUTE), e.getVariableManagerValue("minute"));

        // After onDestroy neither the animation nor the clock refresh runs: pos is frozen and the
        // 99 stays.
        c.onDestroy();
        float x = x();
        e.setVariableManagerValue("minute", "99");
        idle(60000);
        assertEquals(x, x(), 0);
        assertEquals("99", e.getVariableManagerValue("minute"));
    }

    @Test
    public void bitmapsDecodedOncePerPathScaledAndRecycled() {
        String red = TestControl.theme("elements/red.png");
        // At scale 0.5 the bitmap is 10 by 5, so red.png itself is 20 by 10, as the later width of
        // 20 confirms.
        IEngineBitmap half = c.getBitmap(red, 0.5f);
        assertEquals(10, half.getWidth());
        assertEquals(5, half.getBitmap().getHeight());
        // The same object comes back for the same path even at another scale: the cache is keyed
        // by path, and the first request decides the scale.
        assertSame(half, c.getBitmap(red, 1));
        half.recycle();
        // Once recycled, the entry is decoded again, this time at scale 1.
        assertEquals(20, c.getBitmap(red, 1).getBitmap().getWidth()); // decoded again
        IEngineBitmap wide = c.getBitmap(TestControl.theme("elements/wp.png"), -1);
        // With scale -1 the width comes out at 320, the display width behind LoaderTest's scale of
        // 2.
        assertEquals(320, wide.getWidth());
        assertEquals(20, wide.getBitmap().getHeight());
        // A missing file still returns a wrapper, but one with no bitmap.
        assertNull(c.getBitmap(TestControl.theme("elements") + "/none.png", 1).getBitmap());
        // onDestroy recycles every cached bitmap, so handles taken earlier then report null.
        c.onDestroy();
        assertNull(half.getBitmap());
        assertNull(wide.getBitmap());
    }
}

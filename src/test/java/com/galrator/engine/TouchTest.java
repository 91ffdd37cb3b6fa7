/*
 * Drives the engine's touch handling by dispatching synthetic MotionEvents into the loaded root
 * view, then reading back variables, visibility, translations and the host's recorded calls.
 * Buttons, commands, conditions and delays come from touch/button.xml; the Unlocker and the path
 * sliders from touch/slider.xml; SliderDown from touch/down.xml. The time field is shared by all
 * events: touch stamps every event with it, and only tap and explicit increments move it on, so
 * raw touches at an unchanged time can count as a double tap.
 */
package com.galrator.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.galrator.engine.interfaces.impl.BaseEngineControl;
import com.galrator.engine.sdk.Engine;
import com.galrator.engine.sdk.interfaces.SliderDownStateListener;
import com.galrator.engine.unlock.SliderDown;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchTest {
    /**
     * The MotionEvent action codes for down, up and move.
     */
    static final int DOWN = 0, UP = 1, MOVE = 2;
    final TestControl control = new TestControl();
    final Engine engine = control.getEngine();
    /**
     * Set by each test's load; touch dispatches into it.
     */
    View view;
    /**
     * Serves as both the down time and the event time of every event.
     */
    long time = 1000;

    void touch(int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    /** A down and an up; a second apart from the last, so no double tap. */
    void tap(float x, float y) {
        time += 1000;
        touch(DOWN, x, y);
        touch(UP, x, y);
    }

    float var(String name) {
        return engine.getVariableValue(name);
    }

    View named(String name) {
        return engine.getViewByName(name);
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void buttonRunsTriggersAndSwapsStates() {
        view = control.load("touch/button.xml");
        // A down sets d and swaps the button's states: ap is shown and an is hidden.
        touch(DOWN, 20, 50);
        assertEquals(1, var("d"), 0);
        assertTrue(engine.isDownOnButton());
        assertEquals(View.VISIBLE, named("ap").getVisibility());
        assertEquals(View.INVISIBLE, named("an").getVisibility());
        // The up inside the button sets both u and the click variable c, and restores the normal
        // state.
        touch(UP, 20, 50);
        assertEquals(1, var("u"), 0);
        assertEquals(1, var("c"), 0);
        assertEquals(View.VISIBLE, named("an").getVisibility());
        assertEquals(View.INVISIBLE, named("ap").getVisibility());
        touch(DOWN, 20, 50); // within the double-tap timeout
        assertEquals(1, var("w"), 0);
        // A down away from every button clears the on-button flag.
        touch(DOWN, 300, 450);
        assertFalse(engine.isDownOnButton());
    }

    @Test
    public void buttonTouchRules() {
        view = control.load("touch/button.xml");
        // Worked: x 250 + 0 + 0 = 250 and y 0 + 300 + 20 = 320, so the tap lands 10 and 30 inside
        // the button.
        tap(260, 350); // two groups deep: 250,0 + 0,300 + 0,20
        assertEquals(1, var("nd"), 0);
        tap(75, 50); // a and t overlap: t is later, so on top
        assertEquals(1, var("td"), 0);
        assertEquals(0, var("d"), 0);
        // Raw touches don't advance time, so it is moved on here to keep this down from counting
        // as a double tap.
        time += 1000;
        touch(DOWN, 20, 50);
        touch(UP, 20, 150); // up outside: no click
        assertEquals(1, var("u"), 0);
        // u is 1 but c stays 0: the release happened 100 px away from the button.
        assertEquals(0, var("c"), 0);
        engine.onVariableValueChange("off", "1"); // visibility expression 0
        tap(20, 50);
        // d stays 1: a button whose visibility expression is 0 takes no touches.
        assertEquals(1, var("d"), 0);
        engine.onVariableValueChange("off", "0");
        // Moving the group by 200 moves the button's hit area too: 20 + 200 = 220, which is where
        // the next down lands.
        engine.onVariableValueChange("gx", "200"); // the group moves the button
        tap(20, 50);
        assertEquals(1, var("d"), 0);
        tap(220, 50);
        assertEquals(2, var("d"), 0);
    }

    @Test
    public void commandSetsTargetProperties() {
        view = control.load("touch/button.xml");
        // Resumed so that y's animation would tick, which shows that the command stopped it.
        engine.onResume();
        // The command button sets x's visibility, translation and alpha together.
        tap(30, 230);
        View x = named("x");
        assertEquals(View.INVISIBLE, x.getVisibility());
        assertEquals(30, x.getTranslationX(), 0);
        assertEquals(0, x.getAlpha(), 0);
        idle(500);
        assertEquals(0, named("y").getAlpha(), 0); // animation stopped
        tap(75, 50); // t is no longer clickable: a gets the down
        assertEquals(0, var("td"), 0);
        assertEquals(1, var("d"), 0);
    }

    @Test
    public void conditionAndDelay() {
        view = control.load("touch/button.xml");
        // The delayed parts wait: x's y is set at once, while v and the extra command only arrive
        // after 100 ms.
        tap(90, 230);
        View x = named("x");
        assertEquals(0, x.getTranslationX(), 0);
        assertEquals(7, x.getTranslationY(), 0); // delayCondition 0: at once
        assertEquals(0, var("v"), 0);
        assertEquals(0, var("n"), 0);
        assertTrue(control.calls.isEmpty());
        idle(100);
        assertEquals(5, var("v"), 0);
        assertEquals(Arrays.asList("extra:late"), control.calls);
    }

    @Test
    public void externCommandUnlocksOrGoesToHost() {
        view = control.load("touch/button.xml");
        engine.onResume();
        tap(150, 230);
        // The extra command reaches the host first, then the unlock.
        assertEquals(Arrays.asList("extra:foo", "unlock"), control.calls);
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication()
                .getSystemService(Context.VIBRATOR_SERVICE);
        // Robolectric's shadow records the 50 ms vibration that the command asked for.
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
        idle(500);
        assertEquals(0, named("y").getAlpha(), 0); // paused: no animation ticks
    }

    @Test
    public void soundCommandPlays() throws Exception {
        view = control.load("touch/button.xml");
        tap(210, 230);
        // Reads the private SoundPool by reflection, then asks its shadow whether x.ogg, next to
        // the theme file, was played.
        Field field = BaseEngineControl.class.getDeclaredField("mSoundPool");
        field.setAccessible(true);
        String path = TestControl.theme("touch/button.xml").replace("button.xml", "x.ogg");
        assertTrue(shadowOf((SoundPool) field.get(control)).wasPathPlayed(path));
    }

    @Test
    public void intentCommandStartsActivity() {
        view = control.load("touch/button.xml");
        tap(270, 230);
        assertEquals(Arrays.asList("startActivity"), control.calls);
        Intent intent = control.intents.get(0);
        // Action, component class and data all come from the intent command's attributes.
        assertEquals("V", intent.getAction());
        assertEquals("p.C", intent.getComponent().getClassName());
        assertEquals("tel:1", intent.getDataString());
    }

    @Test
    public void unlockerUnlocksOnEndPoint() {
        view = control.load("touch/slider.xml");
        // A down on the slider's handle shows its pressed state sp and hides the normal state sn.
        touch(DOWN, 20, 20);
        assertEquals(View.VISIBLE, named("sp").getVisibility());
        assertEquals(View.INVISIBLE, named("sn").getVisibility());
        touch(MOVE, 70, 40); // the path is flat: only x counts
        // Worked: 70 - 20 = 50 along x; the 20 px of vertical movement is dropped.
        assertEquals(50, named("sp").getTranslationX(), 0);
        assertEquals(0, named("sp").getTranslationY(), 0);
        // At the end point the reached state ar shows in place of an.
        assertEquals(View.VISIBLE, named("ar").getVisibility());
        assertEquals(View.INVISIBLE, named("an").getVisibility());
        touch(UP, 70, 40);
        // Releasing on the end point sets r, unlocks the host, returns the handle to 0 and
        // restores the normal states.
        assertEquals(1, var("r"), 0);
        assertEquals(Arrays.asList("unlock"), control.calls);
        assertEquals(0, named("sp").getTranslationX(), 0);
        assertEquals(View.VISIBLE, named("sn").getVisibility());
        assertEquals(View.VISIBLE, named("an").getVisibility());
    }

    @Test
    public void unlockerReturnsElsewhereAndUnlocksWithIntent() {
        view = control.load("touch/slider.xml");
        touch(DOWN, 20, 20);
        // A 30 px move misses the end point, so on release the handle goes back and nothing is
        // called.
        touch(MOVE, 50, 20);
        touch(UP, 50, 20);
        assertEquals(0, named("sp").getTranslationX(), 0);
        assertTrue(control.calls.isEmpty());
        touch(DOWN, 20, 20);
        touch(MOVE, 120, 20);
        // A 100 px move reaches the end point that carries an intent.
        touch(UP, 120, 20);
        assertEquals(Arrays.asList("unlockWithStartActivity"), control.calls); // started once
        assertEquals("A", control.intents.get(0).getAction());
        assertEquals(1, var("i"), 0);
    }

    @Test
    public void pathClampsWithoutOutAndExtendsWithOut() {
        view = control.load("touch/slider.xml");
        touch(DOWN, 20, 120);
        touch(MOVE, 300, 0);
        // Without out, the handle stops at the path's far end, (100, 50).
        assertEquals(100, named("p1").getTranslationX(), 0);
        assertEquals(50, named("p1").getTranslationY(), 0);
        touch(MOVE, 60, 0); // between the ends: on the line
        // Worked: 60 - 20 = 40 along x, and on the line from (0, 0) to (100, 50) y is 40 × 0.5 =
        // 20.
        assertEquals(20, named("p1").getTranslationY(), 0);
        touch(DOWN, 20, 220);
        touch(MOVE, 300, 0);
        // With out, the line extends past its end: 300 - 20 = 280 along x, and y is 280 × 0.5 =
        // 140.
        assertEquals(280, named("p2").getTranslationX(), 0);
        assertEquals(140, named("p2").getTranslationY(), 0);
        // paths that run backward: past each end, the segment at that end
        touch(DOWN, 20, 320);
        // A move 200 px to the left of the down point, past the start of the backward path.
        touch(MOVE, -180, 320);
        assertEquals(150, named("p3").getTranslationY(), 0);
        touch(MOVE, 120, 320);
        assertEquals(0, named("p3").getTranslationY(), 0);
        touch(DOWN, 120, 320);
        touch(MOVE, 120, 120);
        assertEquals(150, named("p4").getTranslationX(), 0);
    }

    @Test
    public void hiddenGroupDisablesSliders() {
        view = control.load("touch/slider.xml");
        assertEquals(View.INVISIBLE, named("hn").getVisibility()); // its group is hidden
        engine.hideTargetByName("g"); // the Unlocker is in a group inside g
        assertEquals(View.INVISIBLE, named("sn").getVisibility());
        touch(DOWN, 20, 20);
        touch(MOVE, 70, 20);
        touch(UP, 70, 20);
        // The pressed state never shows, r stays 0 and the host gets no call: the hidden group's
        // slider ignores the whole gesture.
        assertEquals(View.INVISIBLE, named("sp").getVisibility());
        assertEquals(0, var("r"), 0);
        assertTrue(control.calls.isEmpty());
    }

    @Test
    public void sliderDownPullsAndHides() {
        view = control.load("touch/down.xml");
        final ArrayList<String> heard = new ArrayList<String>();
        // getObjectByName returns the engine object behind "d", not a view, so its listener can be
        // set.
        SliderDown down = (SliderDown) engine.getObjectByName("d");
        down.setSliderDownStateListener(new SliderDownStateListener() {
            public void onPullDown() {
                heard.add("pull");
            }

            public void onHide() {
                heard.add("hide");
            }
        });
        View text = named("dt");
        touch(DOWN, 10, 10);
        touch(MOVE, 10, 40);
        // The text follows the finger: the 30 px pull moves it from its rest at 10 to 40.
        assertEquals(40, text.getTranslationY(), 0);
        touch(MOVE, 10, 0); // never above its rest
        assertEquals(10, text.getTranslationY(), 0);
        touch(MOVE, 10, 50);
        touch(UP, 10, 50); // 40 < 48: back
        idle(400);
        assertEquals(10, text.getTranslationY(), 0);
        assertTrue(heard.isEmpty());
        touch(DOWN, 10, 10);
        touch(MOVE, 10, 70);
        // A 60 px pull passes the threshold: after release the text slides on to 480, and
        // onPullDown fires once.
        touch(UP, 10, 70);
        idle(400);
        assertEquals(480, text.getTranslationY(), 0);
        assertEquals(Arrays.asList("pull"), heard);
        // hide slides the text back to its rest at 10 and fires onHide.
        down.hide();
        idle(600);
        assertEquals(10, text.getTranslationY(), 0);
        assertEquals(Arrays.asList("pull", "hide"), heard);
    }
}

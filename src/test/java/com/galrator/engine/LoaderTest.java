/*
 * Checks how the engine turns theme XML into views and variables: synchronous and asynchronous
 * loading, failure on missing or malformed files, and the expression language that variables,
 * triggers and arrays are built on. Each test loads a theme through its own TestControl, changes
 * values through onVariableValueChange or setVariableManagerValue, and reads the results back
 * through the engine's getters. Persistence is checked by loading the same theme in a second host
 * and reading the values the first host stored.
 */
package com.galrator.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.galrator.engine.expression.Expression;
import com.galrator.engine.sdk.Engine;
import com.galrator.engine.sdk.EngineUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoaderTest {
    private final TestControl control = new TestControl();
    private final Engine engine = control.getEngine();
    /**
     * The path of a file that doesn't exist, made from view.xml's real path by replacing "view"
     * with "none".
     */
    private final String none = TestControl.theme("loader/view.xml").replace("view", "none");

    @Test
    public void loadViewPlacesAndSizesElementsByScale() {
        // screenWidth 160 on a 320 px display: scale 2; y = (235 - 40) * 2
        ViewGroup view = (ViewGroup) control.load("loader/view.xml");
        // The scale of 2 is the 320 px display width divided by the theme's screen width of 160.
        assertEquals(2f, engine.getScale(), 0);
        assertEquals(160f, engine.getVariableValue("screen_width"), 0);
        assertEquals(235f, engine.getVariableValue("screen_height"), 0);
        assertEquals(1, view.getChildCount());
        View frame = engine.getViewByName("r");
        assertSame(view.getChildAt(0), frame);
        // draw also measures and lays out the view, which the width and height read below depend
        // on.
        Bitmap bitmap = TestControl.draw(view);
        assertEquals(20f, frame.getTranslationX(), 0);
        assertEquals(390f, frame.getTranslationY(), 0);
        // Sizes are doubled by the scale as well: 60 by 40 on screen.
        assertEquals(60, frame.getWidth());
        assertEquals(40, frame.getHeight());
        // The corners (20, 390) and (79, 429) are red while (19, 390) and (80, 430) just outside
        // are transparent, so the box covers exactly 60 by 40 pixels from its translation.
        assertEquals(Color.RED, bitmap.getPixel(20, 390));
        assertEquals(Color.RED, bitmap.getPixel(79, 429));
        assertEquals(0, bitmap.getPixel(19, 390));
        assertEquals(0, bitmap.getPixel(80, 430));
    }

    @Test
    public void loadViewAsyncCallsBackOnMainThread() {
        final ArrayList<View> results = new ArrayList<View>();
        final ArrayList<Boolean> onMain = new ArrayList<Boolean>();
        // loadViewAsync returns the container at once and still empty; the parsed child and the
        // callback only arrive once the main looper runs.
        ViewGroup view = (ViewGroup) engine.loadViewAsync(TestControl.theme("loader/view.xml"), v -> {
            results.add(v);
            onMain.add(Looper.myLooper() == Looper.getMainLooper());
        });
        assertEquals(0, view.getChildCount());
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertSame(view, results.get(0));
        // The callback ran on the main thread, and the view it got is the same container that was
        // returned.
        assertTrue(onMain.get(0));
        assertEquals(1, view.getChildCount());

        // a failed parse calls back with null
        new TestControl().getEngine().loadViewAsync(none, results::add);
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1, because the first callback's view sits at index 0.
        assertNull(results.get(1));
    }

    @Test
    public void missingOrBrokenFileGivesNullOrThrows() {
        // broken.xml has no newline after its root's end tag, the end the old check looked for;
        // cut.xml ends before its end tags
        String[] paths = { none, TestControl.theme("loader/broken.xml"), TestControl.theme("loader/cut.xml") };
        for (String path : paths) {
            // By default, any failure to load gives null rather than an exception.
            assertNull(engine.loadView(path));
        }
        // With the flag set, the same files must throw; fail(path) names a file that loaded
        // anyway.
        engine.setNeedToDoParseViewException(true);
        for (String path : paths) {
            try {
                engine.loadView(path);
                fail(path);
            } catch (RuntimeException expected) {
            }
        }
    }

    @Test
    public void variablesFollowExpressionsTriggersArraysAndPersistence() throws Exception {
        control.load("loader/vars.xml");
        engine.onVariableValueChange("b", "3");
        assertEquals(7f, engine.getVariableValue("a"), 0);
        // The scaled value is twice the raw one, so this theme also loads at scale 2.
        assertEquals(14f, engine.getScaleVariableValue("a"), 0);
        // s formats a as a float, which gives "n=7.0".
        assertEquals("n=7.0", engine.getVariableManagerValue("s"));
        assertEquals("x", engine.getVariableManagerValue("day")); // index 3: past the items
        // setVariableManagerValue also recomputes dependents: with b at 1, day becomes "y" and s
        // becomes "n=3.0".
        engine.setVariableManagerValue("b", "1");
        assertEquals("y", engine.getVariableManagerValue("day"));
        assertEquals("n=3.0", engine.getVariableManagerValue("s"));

        // threshold 2: the first value and a change of 1 fire nothing, a change of 2.5 fires
        for (String t : new String[] { "0", "1", "3.5" }) {
            engine.onVariableValueChange("t", t);
        }
        assertEquals(1f, engine.getVariableValue("hits"), 0);
        // no threshold: every change after the first value fires
        for (String u : new String[] { "0", "1", "1.5" }) {
            engine.onVariableValueChange("u", u);
        }
        // 0 sets the base, and 1 and 1.5 each fire, giving 2.
        assertEquals(2f, engine.getVariableValue("uhits"), 0);

        // from another thread the value arrives through the main looper
        Thread thread = new Thread(() -> engine.onVariableValueChange("b", "0"));
        thread.start();
        thread.join();
        // Still "y" after join: a change from off the main thread is posted, not applied at once.
        assertEquals("y", engine.getVariableManagerValue("day"));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper runs, b is 0 and day is back to "x".
        assertEquals("x", engine.getVariableManagerValue("day"));

        engine.setVariableManagerValue("p", "42");
        // onPointeChange records 5 as the last points, which are also expected to persist.
        engine.onPointeChange("5");
        assertEquals(5f, engine.getLastPoints(), 0);
        TestControl second = new TestControl();
        // A second host loading the same theme reads back p and the last points stored by the
        // first, so the stored values outlive the TestControl that wrote them.
        second.load("loader/vars.xml");
        assertEquals(42f, second.getEngine().getVariableValue("p"), 0);
        assertEquals(42f, second.getEngine().lastVariableValue("p"), 0);
        assertEquals(5f, second.getEngine().getLastPoints(), 0);
    }

    private float eval(String text) {
        // Builds a stand-alone Expression named "e" over the engine's util, with no listener, and
        // returns its current value.
        return new Expression(engine.mEngineUtil, "e", text, -1, null, false).getValue();
    }

    @Test
    public void expressionRules() {
        control.load("loader/view.xml");
        // v is numeric and str holds text, so both kinds of variable reference can be tested.
        engine.onVariableValueChange("v", "4");
        engine.onVariableValueChange("str", "abc");
        String[] texts = { "1+2*3", "(1+2)*3", "10-4-3", "8/4/2", "7%4", "-2*-3", "-(1+1)",
                " #v * 2 ", "#nope+1", "#str+1", "1+1==2", "2!=2", "1<2", "2<=1", "3>=3", "3>4",
                "#v-1>2", "1+", "(1", "abc", null };
        // Expected values line up with texts by index. Comparisons give 1 or 0; #nope and #str
        // both count as 0, so each gives 1; incomplete text, plain words and null give -1;
        // operators associate to the left, so 10-4-3 is 3 and 8/4/2 is 1; unary minus binds
        // tightly, so -2*-3 is 6; surrounding spaces are ignored.
        float[] values = { 7, 9, 3, 1, 3, 6, -2, 8, 1, 1, 1, 0, 1, 0, 1, 0, 1, -1, -1, -1, -1 };
        for (int i = 0; i < texts.length; i++) {
            // The expression text is the message, so a failure names the expression.
            assertEquals(texts[i], values[i], eval(texts[i]), 0);
        }
        EngineUtil util = engine.mEngineUtil;
        final ArrayList<Float> heard = new ArrayList<Float>();
        // With the flag true the result is scaled: #v+1 with v at 4 is 5, times 2 gives 10; after
        // v becomes 9 it gives (9+1)*2 = 20. The listener heard both values in that order.
        Expression scaled = new Expression(util, "e", "#v+1", 0, (n, v) -> heard.add(v), true);
        assertEquals(10f, scaled.getValue(), 0);
        engine.onVariableValueChange("v", "9");
        assertEquals(20f, scaled.getValue(), 0);
        assertEquals("[10.0, 20.0]", heard.toString());
    }
}

/*
 * Loads themes through TestControl and checks, by sampling pixels of a drawn root and by reading
 * sizes through Engine, that each element kind appears where and how its theme places it. Other
 * tests check that a language change reformats date text, that Engine's by-name calls find, hide,
 * size and update elements, and that a theme screen width scales coordinates and sizes.
 */
package com.galrator.engine;

import static android.graphics.Color.BLUE;
import static android.graphics.Color.GREEN;
import static android.graphics.Color.RED;
import static android.graphics.Color.YELLOW;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import com.galrator.engine.interfaces.IEngineBitmap;
import com.galrator.engine.sdk.Engine;
import com.galrator.engine.view.GroupElementView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Every element kind draws what its theme file asks; the named-element calls of Engine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ElementsTest {
    private static final String THEME = "elements/elements.xml";
    private final TestControl c = new TestControl();
    private final Engine e = c.getEngine();

    private View v(String name) {
        return e.getViewByName(name);
    }

    /**
     * Sizes are compared exactly, with a delta of 0, against the width and height values the
     * engine reports, not against the laid-out view.
     */
    private void assertSize(String name, float w, float h) {
        assertEquals(name, w, e.getViewWidthValue(v(name)), 0);
        assertEquals(name, h, e.getViewHeightValue(v(name)), 0);
    }

    /**
     * Repeats the rounding TextElementView uses for an auto-sized text: measureText rounded half
     * up. For example, a width of 41.6 gives 42. It is measured here at text size 20.
     */
    private static float textWidth(String text) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(20);
        return (int) (paint.measureText(text) + 0.5f);
    }

    /**
     * Formats the current weekday and year; the test compares dt's width with the width of this
     * string, so both must use the same pattern.
     */
    private static String dateTime(Locale locale) {
        return new SimpleDateFormat("EEEE yyyy", locale).format(new Date());
    }

    @Test
    public void everyElementKindShowsAtItsPlace() {
        // Set before load so that the u element starts with this text, which is checked further
        // down.
        c.userDefineText = "hello";
        View root = c.load(THEME);
        Bitmap b = TestControl.draw(root);
        assertEquals(RED, b.getPixel(5, 5));
        assertEquals(GREEN, b.getPixel(35, 5)); // src="@pic"
        assertSize("id", 5, 10); // srcid #k+1: n_4.png
        assertSize("exp", 4, 10); // srcExp n_@k.png: n_3.png
        // A pixel value of 0 is fully transparent, so nothing is drawn there.
        assertEquals(0, b.getPixel(125, 5)); // under the transparent mask
        assertEquals(RED, b.getPixel(135, 5));
        // An element whose file is missing is not created, so looking it up by name returns null.
        assertNull(v("gone")); // missing file: dropped
        assertEquals(BLUE, b.getPixel(155, 5)); // Frame bg colour
        assertEquals(RED, b.getPixel(175, 5)); // Frame bg bitmap
        assertEquals(Color.MAGENTA, b.getPixel(205, 5)); // SourceImage f1.png, then f2.png
        // A second draw shows the next frame, so the same pixel reads the second image's colour.
        assertEquals(Color.CYAN, TestControl.draw(root).getPixel(205, 5));
        assertEquals(textWidth("green.png"), e.getViewWidthValue(v("txt")), 0);
        // The drawn text's position is not fixed to one pixel, so the whole 100 by 25 area is
        // searched for any red pixel.
        boolean red = false;
        for (int x = 220; x < 320; x++) {
            for (int y = 0; y < 25; y++) {
                red |= b.getPixel(x, y) == RED;
            }
        }
        assertTrue(red);
        Calendar now = Calendar.getInstance();
        // For example, at 09:05 the digits 0, 9, 0 and 5 add 1 + 10 + 1 + 6 = 18, and with the
        // 3-wide dot the width is 21.
        int w = 3; // n_dot.png, then n_D.png is D + 1 wide
        for (char ch : String.format("%02d%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)).toCharArray()) {
            w += ch - '0' + 1;
        }
        assertSize("time", w, 10);
        assertSize("num", 10, 10); // 35: n_3 + n_5
        assertEquals(Color.rgb(128, 128, 128), b.getPixel(109, 35));
        assertEquals(textWidth(dateTime(Locale.getDefault())), e.getViewWidthValue(v("dt")), 0);
        assertEquals("hello", ((TextView) v("u")).getText().toString());
        e.onVariableValueChange("uw", "20"); // after layout: laid out anew at the new width
        TestControl.draw(root);
        assertEquals(120, v("u").getWidth());
        // group x 100 y 100 alpha 128; the inner group adds x 50 and rotation 90
        int p = b.getPixel(115, 105);
        assertEquals(255, Color.red(p));
        // A tolerance of 2 allows for rounding when an alpha of 128 is composited.
        assertEquals(128, Color.alpha(p), 2);
        p = b.getPixel(145, 115);
        assertEquals(255, Color.blue(p));
        assertEquals(128, Color.alpha(p), 2);
        assertEquals(0, b.getPixel(160, 105));
        assertEquals(View.INVISIBLE, v("hid").getVisibility());
        assertEquals(30, v("hid").getRotationX(), 0); // its group's rotationX
        // The second element named gi does not take the group's rotationX.
        assertEquals(0, e.getViewsByName("gi").get(1).getRotationX(), 0); // rotation turns about Z alone
        assertEquals(0, b.getPixel(5, 155));
        // VirtualScreen children drawn into the bitmap the image shows
        assertSize("vsi", 20, 20);
        assertEquals(YELLOW, b.getPixel(10, 210));
        assertEquals(0, b.getPixel(2, 202));
        // Fitting the screen width gives wp a size of 320 by 20.
        assertSize("wp", 320, 20);
        assertEquals(GREEN, b.getPixel(310, 455));
        // TestControl records each setWallpaperInfo call; this entry shows that the host got the
        // file and a scale of -1.
        assertTrue(c.calls.contains("wallpaper:wp.png,-1.0"));
    }

    @Test
    public void languageChangeReformatsDateTime() {
        // The default locale is restored before the assertion, so a failing check does not leave
        // FRANCE in place for later tests. The expected width is measured for the French string.
        Locale old = Locale.getDefault();
        Locale.setDefault(Locale.US);
        c.load(THEME);
        Locale.setDefault(Locale.FRANCE);
        c.onLanguageChange();
        Locale.setDefault(old);
        assertEquals(textWidth(dateTime(Locale.FRANCE)), e.getViewWidthValue(v("dt")), 0);
    }

    @Test
    public void namedElementCalls() {
        View root = c.load(THEME);
        e.hideTargetByName("img");
        assertEquals(0, TestControl.draw(root).getPixel(5, 5));
        e.showTargetByName("img");
        Bitmap blue = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        blue.eraseColor(BLUE);
        // setBitmap replaces what img shows, so the same pixel turns from red to blue.
        e.setBitmap(v("img"), "url", blue);
        assertEquals(BLUE, TestControl.draw(root).getPixel(5, 5));

        List<View> views = e.getViewsByName("gi");
        assertEquals(2, views.size());
        assertSame(views.get(0), v("gi"));
        assertEquals(new Rect(110, 100, 130, 110), e.getViewRect(v("gi")));
        assertSize("img", 20, 10);
        // A View that the engine did not create gives zero sizes and an empty rect.
        View plain = new View(RuntimeEnvironment.getApplication());
        assertEquals(0, e.getViewWidthValue(plain), 0);
        assertEquals(0, e.getViewHeightValue(plain), 0);
        assertTrue(e.getViewRect(plain).isEmpty());
        assertTrue(e.getObjectByName("g") instanceof GroupElementView);

        e.onStringExpressionChange(v("txt"), "ab");
        assertEquals(textWidth("ab"), e.getViewWidthValue(v("txt")), 0);

        String red = TestControl.theme("elements/red.png");
        Bitmap decoded = e.decodeBitmap(red);
        assertEquals(20, decoded.getWidth());
        // Each decodeBitmap call returns a new bitmap, even for the same path.
        assertNotSame(decoded, e.decodeBitmap(red));

        // the VirtualScreen's child shows yellow.png: its update redraws the screen
        IEngineBitmap yellow = c.getBitmap(TestControl.theme("elements/yellow.png"), 1);
        // The VirtualScreen keeps the yellow pixels it has already drawn, so a plain redraw still
        // shows yellow after the recycle.
        yellow.recycle();
        assertEquals(YELLOW, TestControl.draw(root).getPixel(10, 210));
        // Reporting the update makes the VirtualScreen redraw from the recycled bitmap, which
        // leaves the pixel transparent.
        e.onBitmapUpdate(yellow);
        assertEquals(0, TestControl.draw(root).getPixel(10, 210));

        e.setEngineViewVisibility(View.GONE);
        assertEquals(View.GONE, root.getVisibility());
    }

    @Test
    public void themeScreenWidthScalesElements() {
        View root = c.load("elements/scaled.xml");
        assertEquals(2, e.getScale(), 0);
        // With a scale of 2 every theme coordinate and size is doubled.
        assertEquals(new Rect(20, 10, 60, 30), e.getViewRect(v("i")));
        Bitmap b = TestControl.draw(root);
        // The rect's right and bottom edges are exclusive, so 58,28 is inside it and 61,28 is
        // outside.
        assertEquals(RED, b.getPixel(58, 28));
        assertEquals(0, b.getPixel(61, 28));
    }
}

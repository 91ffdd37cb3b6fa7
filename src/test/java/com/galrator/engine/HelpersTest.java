/*
 * Exercises sdk helpers: ResValidHelper's background computation of a folder's unique value,
 * ValueSharedPreferences writing values to a file and loading them from one, and BounceHelper's
 * timed distance callbacks. Results that arrive on other threads are awaited with a latch, or by
 * polling while idling Robolectric's main looper so that posted work runs. The preferences tests
 * use a new name each time so that no instance is shared between tests.
 */
package com.galrator.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galrator.engine.sdk.BounceHelper;
import com.galrator.engine.sdk.Engine;
import com.galrator.engine.sdk.ResValidHelper;
import com.galrator.engine.sdk.ValueSharedPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * TemporaryFolder gives each test new folders and deletes them afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A new folder holding the files given as name, content pairs. */
    private File dir(String... files) throws Exception {
        File dir = tmp.newFolder();
        // The arguments are read in pairs, so an odd count throws on files[i + 1].
        for (int i = 0; i < files.length; i += 2) {
            File file = new File(dir, files[i]);
            // mkdirs lets names with a slash, such as sub/b.txt, create subfolders.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), files[i + 1].getBytes());
        }
        return dir;
    }

    private static String md5(String text) throws Exception {
        // Signum 1 keeps the digest unsigned, and %032x pads leading zeros to a full 32 hex
        // digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    }

    /** What the worker reports: "mode:value" on success, "fail:code" or "auth". */
    private static String uniqueValue(File dir) throws Exception {
        // A one-element array lets the anonymous callback store a result, because captured locals
        // must be effectively final.
        String[] result = new String[1];
        CountDownLatch latch = new CountDownLatch(1);
        ResValidHelper.startGetUniqueValueForRes(dir, new ResValidHelper.ResValidCallback() {
            public void onSuccess(String value, int from) {
                result[0] = from + ":" + value;
                latch.countDown();
            }

            public void onAuthFail(String error) {
                result[0] = "auth";
                latch.countDown();
            }

            public void onNormalFail(int code, String message) {
                result[0] = "fail:" + code;
                latch.countDown();
            }
        });
        // Waits at most 10 s, so a callback that never comes fails the test instead of hanging it.
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        return result[0];
    }

    /** Polls, idling the main looper, until the condition holds (a throw counts as not yet). */
    private static boolean eventually(Callable<Boolean> condition) throws Exception {
        // Up to 500 tries 10 ms apart, about 5 s in all; the sleep in the update clause runs only
        // after a failed try.
        for (int i = 0; i < 500; i++, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.call()) {
                    return true;
                }
            } catch (Exception e) {
                // the worker is still writing
            }
        }
        return false;
    }

    private static ValueSharedPreferences prefs(File dir, Engine engine) {
        // A nanoTime name gives each call its own instance, since a repeated name returns the
        // cached one, as checked in committedValuesAreWrittenToFile.
        return ValueSharedPreferences.getSharedPreferences(dir.getPath(), engine.mEngineUtil, "v" + System.nanoTime());
    }

    @Test
    public void folderWithoutAuthFileGivesMd5OfSortedFileMd5s() throws Exception {
        String one = md5("one"), two = md5("two");
        String sorted = one.compareTo(two) < 0 ? one + two : two + one;
        // Expected value: the MD5 of each file's content, sorted as hex strings, joined and hashed
        // again, then prefixed with MODE_ALL_FILE.
        String expected = ResValidHelper.MODE_ALL_FILE + ":" + md5(sorted);
        assertEquals(expected, uniqueValue(dir("a.txt", "one", "sub/b.txt", "two")));
        // Different names and layout with the same contents give the same value, so only file
        // contents count.
        assertEquals(expected, uniqueValue(dir("z", "two", "y", "one")));
        assertNotEquals(expected, uniqueValue(dir("a.txt", "one", "sub/b.txt", "three")));
        // many files of a few contents, so that equal hashes meet in the sort
        String[] files = new String[80];
        List<String> md5s = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            files[2 * i] = String.format("f%02d", i);
            files[2 * i + 1] = "" + i % 3;
            md5s.add(md5(files[2 * i + 1]));
        }
        Collections.sort(md5s);
        assertEquals(ResValidHelper.MODE_ALL_FILE + ":" + md5(String.join("", md5s)), uniqueValue(dir(files)));
    }

    @Test
    public void badFolderOrAuthFileFails() throws Exception {
        String dirFail = "fail:" + ResValidHelper.ERR_DIR_INCORRECT;
        // An empty folder and a path that does not exist both give ERR_DIR_INCORRECT.
        assertEquals(dirFail, uniqueValue(tmp.newFolder()));
        assertEquals(dirFail, uniqueValue(new File(tmp.getRoot(), "missing")));
        // junk that the built-in public key cannot decrypt
        assertEquals("fail:" + ResValidHelper.ERR_AUTH_FILE_INCORRECT,
                uniqueValue(dir("data.json", "junk", "a.txt", "one")));
    }

    @Test
    public void committedValuesAreWrittenToFile() throws Exception {
        File dir = tmp.newFolder();
        String name = "v" + System.nanoTime();
        ValueSharedPreferences prefs = ValueSharedPreferences.getSharedPreferences(dir.getPath(),
                new TestControl().getEngine().mEngineUtil, name);
        // A second lookup with the same name returns the cached instance, even with a null path
        // and engine util.
        assertSame(prefs, ValueSharedPreferences.getSharedPreferences(null, null, name));
        prefs.edit().putString("k", "v").putInt("n", 2).commit();
        File file = new File(dir, name);
        // Entries are written as key<:>value<gg> in no fixed order, so both orders are accepted;
        // polling waits for the background write.
        assertTrue(eventually(() -> Set.of("k<:>v<gg>n<:>2<gg>", "n<:>2<gg>k<:>v<gg>")
                .contains(new String(Files.readAllBytes(file.toPath())))));
        // remove followed by clear empties the store, and the commit then deletes the file.
        prefs.edit().remove("k").clear().commit(); // nothing left: the old values must not come back
        assertTrue(eventually(() -> !file.exists()));
    }

    @Test
    public void existingFileIsLoadedAndReportedToEngine() throws Exception {
        File dir = tmp.newFolder();
        String name = "v" + System.nanoTime();
        File file = new File(dir, name);
        // a pipe holds the worker in its load until the test writes the file
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        Engine engine = new TestControl().getEngine();
        ValueSharedPreferences prefs = ValueSharedPreferences.getSharedPreferences(dir.getPath(), engine.mEngineUtil, name);
        // This put is not committed and happens while the worker is still blocked in its load.
        prefs.edit().putString("w", "new");
        // z has an empty value, x a number, y text, and w an old value for the key that was just
        // put.
        Files.write(file.toPath(), "z<:><gg>x<:>5<gg>y<:>hi<gg>w<:>old<gg>".getBytes());
        assertTrue(eventually(() -> "hi".equals(engine.getVariableManagerValue("y"))));
        // A numeric value reaches the engine as a float variable and can be read from the
        // preferences as an int.
        assertEquals(5f, engine.getVariableValue("x"), 0);
        assertEquals(5, prefs.getInt("x", 0));
        assertEquals("new", prefs.getString("w", null)); // a put during the load is kept
        // w is not reported to the engine, because the value put during the load wins over the
        // file's.
        assertNull(engine.getVariableManagerValue("w"));
        assertEquals("hi", prefs.getString("y", null));
        assertFalse(prefs.contains("z")); // empty value skipped
    }

    @Test
    public void unsupportedCallsThrow() throws Exception {
        ValueSharedPreferences prefs = prefs(tmp.newFolder(), new TestControl().getEngine());
        // Each of these unsupported calls must throw rather than do nothing.
        assertThrows(RuntimeException.class, () -> prefs.getStringSet("a", null));
        assertThrows(RuntimeException.class, () -> prefs.registerOnSharedPreferenceChangeListener(null));
        assertThrows(RuntimeException.class, () -> prefs.unregisterOnSharedPreferenceChangeListener(null));
        assertThrows(RuntimeException.class, () -> prefs.edit().putStringSet("a", null));
    }

    /** Records each distance, and at the end whether the helper still ticks. */
    private static BounceHelper.BounceListener record(BounceHelper helper, List<Float> distances, List<Boolean> ends) {
        return new BounceHelper.BounceListener() {
            public void onBounce(float distance) {
                distances.add(distance);
            }

            public void onBounceEnd() {
                ends.add(helper.isBounceing());
            }
        };
    }

    @Test
    public void bounceRunsThroughKeyPointsThenEnds() {
        BounceHelper helper = new BounceHelper();
        List<Float> distances = new ArrayList<>();
        List<Boolean> ends = new ArrayList<>();
        List<Float> first = new ArrayList<>();
        helper.bounceView(500f, 0f, 100f, record(helper, first, ends), null);
        // At 500/s and 16 ms a tick, 50 ms gives 3 ticks of 8 each, which are the three entries
        // first keeps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // a new bounce replaces the one still ticking
        helper.bounceView(1000f, 0f, 100f, record(helper, distances, ends), new float[] {0f, 0.1f, 0f});
        assertEquals(3, first.size());
        assertTrue(helper.isBounceing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(helper.isBounceing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // what is left of 100 at 1000/s every 16 ms, then back up to key point 0.1 (10) and down to 0
        float[] expected = {84, 68, 52, 36, 20, 4, 3.6f, 7.14f, 10, 5.96f, 2.6f, 0};
        assertEquals(expected.length, distances.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], distances.get(i), 0.01f);
        }
        assertEquals(3, first.size());
        assertEquals(List.of(false), ends);
        assertFalse(helper.isBounceing());
    }
}

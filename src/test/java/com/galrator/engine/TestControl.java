/*
 * Stands in for the host app: it extends BaseEngineControl with the Robolectric application, so
 * the engine has a real Context, and it overrides each host callback to append a short tag to
 * calls, and any Intent to intents, instead of acting. Tests assert on these lists in the order
 * they were filled, and set musicSupport and userDefineText to steer the answers the engine
 * receives. theme turns a resource name into a file path, and draw renders a view to a bitmap.
 */
package com.galrator.engine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.View.MeasureSpec;

import com.galrator.engine.interfaces.impl.BaseEngineControl;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * A host app for the tests: records what the engine asks of it, and loads and draws themes from
 * src/test/resources/themes.
 */
public class TestControl extends BaseEngineControl {
    /**
     * Tags in call order, such as "unlock" or "extra:late".
     */
    public final ArrayList<String> calls = new ArrayList<String>();
    /**
     * The intents from startActivity and unlockWithStartActivity, in call order.
     */
    public final ArrayList<Intent> intents = new ArrayList<Intent>();
    /**
     * What isMusicSupport reports; false unless a test sets it.
     */
    public boolean musicSupport;
    public String userDefineText;

    public TestControl() {
        super(RuntimeEnvironment.getApplication());
    }

    /** The path of a theme file under src/test/resources/themes. */
    public static String theme(String name) {
        // getResource gives null for a name that doesn't exist, so tests build missing paths from
        // an existing one.
        return TestControl.class.getResource("/themes/" + name).getPath();
    }

    public View load(String name) {
        return getEngine().loadView(theme(name));
    }

    /** Lays the view out at the display size and draws it. */
    public static Bitmap draw(View view) {
        int width = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        int height = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;
        // EXACTLY specs at the display size make the root fill the screen; the ARGB_8888 bitmap
        // starts transparent, so pixels nothing draws on read as 0.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }

    @Override
    public void unlock() {
        calls.add("unlock");
    }

    @Override
    public void startActivity(Intent intent) {
        calls.add("startActivity");
        intents.add(intent);
    }

    @Override
    public void unlockWithStartActivity(Intent intent) {
        calls.add("unlockWithStartActivity");
        intents.add(intent);
    }

    @Override
    public void doExtraCommand(String command) {
        calls.add("extra:" + command);
    }

    @Override
    public boolean isMusicSupport() {
        return musicSupport;
    }

    @Override
    public void musicPlay() {
        calls.add("musicPlay");
    }

    @Override
    public void musicPause() {
        calls.add("musicPause");
    }

    @Override
    public void musicNext() {
        calls.add("musicNext");
    }

    @Override
    public void musicPrev() {
        calls.add("musicPrev");
    }

    @Override
    public void registContentProvider(String type, String[] fields, String where, String[] extraWhere,
            String orderBy, String nameField, String[] valueFields, String[] errors) {
        // Flattens every argument into one string, with "|" between arguments and commas inside
        // arrays; for example type t with fields a and b starts "provider:t|a,b|".
        calls.add("provider:" + type + "|" + String.join(",", fields) + "|" + where + "|"
                + String.join(",", extraWhere) + "|" + orderBy + "|" + nameField + "|"
                + String.join(",", valueFields) + "|" + String.join(",", errors));
    }

    @Override
    public void setWallpaperInfo(String filename, float scale) {
        // Keeps only the file name after the last slash, plus the scale: /x/wp.png at 0.5 gives
        // "wallpaper:wp.png,0.5".
        calls.add("wallpaper:" + filename.substring(filename.lastIndexOf('/') + 1) + "," + scale);
    }

    @Override
    public String getUserDefineText() {
        return userDefineText;
    }
}

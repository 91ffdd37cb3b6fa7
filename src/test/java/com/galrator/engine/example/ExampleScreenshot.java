/*
 * Renders the sample theme off-device with Robolectric's native graphics and writes it as a PNG.
 * The theme path goes in through the intent, Robolectric drives the activity through its
 * lifecycle, and the laid-out decor view is drawn into a bitmap and compressed.
 */
package com.galrator.engine.example;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts ExampleActivity on the sample theme and saves what the screen shows to
 * target/example.png. Run with: mvn -B test -Dtest=ExampleScreenshot
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleScreenshot {
    @Test
    public void saveScreen() throws Exception {
        // A relative path resolves against the process working directory, so the test expects to
        // run from the project root.
        Intent intent = new Intent().putExtra(ExampleActivity.EXTRA_THEME,
                new File("example/theme/theme.xml").getAbsolutePath());
        // setup() runs create, start and resume, so the view is laid out and the control is
        // resumed before drawing.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        View screen = activity.getWindow().getDecorView();
        // The size comes from that layout, and createBitmap throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        FileOutputStream out = new FileOutputStream("target/example.png");
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}

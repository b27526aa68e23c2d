/*
 * Waits until the track list shows at least one row, then measures and lays out the window's decor
 * view at exactly 480 by 800 pixels and draws it into an ARGB bitmap saved as PNG.
 */
package com.drarivex.saahosongs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would, in Robolectric, and writes a screenshot of its window to
 * target/screenshot.png. Run by the README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Activity activity = host.launch().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Waiting for rows keeps the screenshot from catching an empty list.
        host.waitFor("the track list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        View window = activity.getWindow().getDecorView();
        // EXACTLY forces the window to 480 by 800 whatever its content asks for; measure must come
        // before layout and draw.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap screenshot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        // The path is relative to the working directory; making it absolute lets the printed path
        // be opened directly.
        File file = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}

/*
 * Starts the test backend and builds SplashScreen with the manifest's Application. It then waits
 * until the screen either finishes or shows the sign-in buttons, prints every visible text and
 * draws the window into a PNG file. It reports what the screen shows rather than asserting
 * anything.
 */
package com.torvarel.kisskiss;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): starts the backend stand-in, opens the launcher activity with the
 * manifest's Application, prints what the screen shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        System.out.println("Backend stand-in at " + AppTest.startBackend().baseUrl());
        SplashScreen screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
        AppTest.pump(() -> screen.isFinishing() || screen.findViewById(R.id.unregistered).isShown());
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen " + screen.getClass().getSimpleName() + " shows:");
        printTexts(root);

        // NATIVE graphics mode makes draw paint real pixels. The decor view must already be laid
        // out, because a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or the stream fails to open.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not shown, or has no visible area on screen, is skipped together with all
        // of its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // A TextView with empty text falls through to its content description.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

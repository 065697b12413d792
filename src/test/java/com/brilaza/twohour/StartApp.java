/*
 * Runs the app's launch once and reports what appears. It starts TestServer and launches through
 * AppLauncher. It then picks the showing dialog's window, or else the activity's, prints every
 * visible text in it and writes it out as a PNG. GraphicsMode NATIVE makes the canvas draw real
 * pixels.
 */
package com.brilaza.twohour;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start command (not part of the test run): the stand-in server starts, Robolectric
 * creates MyTinkerApp from the manifest, the launcher starts as Android starts it, and what the screen shows is printed and
 * drawn to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        System.out.println("== stand-in server at " + TestServer.start().baseUrl());
        Activity screen = AppLauncher.launch().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is drawn only while showing, yet the line below says "with a dialog" whenever
        // one was created.
        View shown = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : screen.getWindow().getDecorView();
        System.out.println("== " + screen.getClass().getSimpleName() + (dialog != null ? " with a dialog" : ""));
        printTexts(shown);
        File png = new File("target/screen.png");
        draw(shown, png);
        System.out.println("== drawn to " + png.getAbsolutePath());
    }

    static void printTexts(View view) {
        // An invisible or gone view hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels print as well; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    static void draw(View view, File file) throws IOException {
        // createBitmap rejects a zero width or height, so a view that was never laid out still
        // gives a 1 by 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates target when it is missing; PNG output ignores the quality value 100.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

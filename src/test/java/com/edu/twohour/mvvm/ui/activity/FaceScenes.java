package com.edu.twohour.mvvm.ui.activity;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.brilaza.twohour.TestServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import app.config.SpUtils;
import app.remote.NewApiClient;
import camera.CameraFeed;
import okhttp3.MediaType;
import okhttp3.RequestBody;

/** What the camera sees in the face tests, the student's face settings, and time passing. */
final class FaceScenes {

    /** A light wall with a face on it (an oval of skin with two eyes), or the wall alone. */
    static byte[] photo(boolean face, boolean darkClothes) throws IOException {
        return photo(face, darkClothes, false);
    }

    /** A striped face reads as a face but not as a live one. */
    static byte[] photo(boolean face, boolean darkClothes, boolean striped) throws IOException {
        BufferedImage image = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x90CAF9));
        g.fillRect(0, 0, 120, 160);
        if (face) {
            g.setColor(new Color(0xFFCC80));
            g.fillOval(25, 30, 70, 95);
            g.setColor(Color.DARK_GRAY);
            g.fillOval(45, 60, 8, 6);
            g.fillOval(67, 60, 8, 6);
        }
        for (int row = 30; striped && row < 125; row += 4) {
            g.setColor(new Color(0x90CAF9));
            g.fillRect(25, row, 70, 2);
        }
        if (darkClothes) {
            g.setColor(new Color(0x202030));
            g.fillRect(0, 126, 120, 34);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Points the camera at a photo. */
    static void show(File dir, boolean face) throws IOException {
        show(dir, face, false);
    }

    static void show(File dir, boolean face, boolean darkClothes) throws IOException {
        show(photo(face, darkClothes), dir);
    }

    static void show(byte[] photo, File dir) throws IOException {
        File file = new File(dir, "scene" + System.nanoTime() + ".png");
        java.nio.file.Files.write(file.toPath(), photo);
        CameraFeed.use(file);
    }

    /** Makes the photo the student's head photo on the server, uploaded and set as the ID-photo screen does. */
    static void headPhoto(byte[] photo, String token) {
        NewApiClient.getApi().updateHeadPhoto(token, RequestBody.create(MediaType.parse("application/json"), "{\"headPhotoUrl\":\"" + upload(photo) + "\"}")).blockingGet();
    }

    /** A photo uploaded as the camera screens do; its path on the server. */
    static String upload(byte[] photo) {
        return NewApiClient.getApi().uploadBase64Image(RequestBody.create(MediaType.parse("application/text"),
                Base64.getEncoder().encodeToString(photo))).blockingGet().data;
    }

    /**
     * The student's face settings and head photo, fetched and kept as the main screen does on
     * open; its notice is closed so that the face screen's dialogs are the latest.
     */
    static void loadFaceConfig() {
        Robolectric.buildActivity(MainNewActivity.class).setup();
        runUntil(() -> SpUtils.getDefault().getString("faceType", null) != null
                && !SpUtils.getDefault().getString("faceBase64", "").isEmpty());
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** Waits until the view shows a loaded photo, not its placeholder. */
    static void awaitPhoto(ImageView view) {
        TestServer.await(() -> view.getDrawable() instanceof BitmapDrawable);
    }

    /** Lets the app's clock and threads run until the condition holds, 100 ms of its clock a round. */
    static void runUntil(BooleanSupplier condition) {
        TestServer.await(condition, Duration.ofMillis(100));
    }
}

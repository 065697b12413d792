package com.brilaza.twohour;

import com.edu.common.model.entity.OldUser;

import app.legacy.LegacyApiClient;
import app.legacy.OldUserCache;
import device.DeviceInfo;

/**
 * An old-style student signed in as the host login leaves one: the server's login, then the user
 * kept in OldUserCache. The seeded one, or a newly registered one for tests that change state.
 */
public final class OldStudent {
    public static final String ID = "110101198505052345";
    public static final String PHONE = "13800000002";
    private static int registered;

    public static OldUser signIn() {
        return signIn(ID, PHONE);
    }

    public static OldUser signIn(String id, String phone) {
        OldUser user = LegacyApiClient.getApi().login("android", "YOUR_APP_KEY", DeviceInfo.getDeviceId(), id, phone)
                .blockingGet().result;
        OldUserCache.getInstance().saveOldUser(user);
        return user;
    }

    /** A photo with something in it, as a camera takes one: a JPEG file of noise. */
    public static java.io.File photo() {
        try {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.util.Random random = new java.util.Random(7);
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    image.setRGB(x, y, random.nextInt(0xFFFFFF));
                }
            }
            java.io.File file = java.io.File.createTempFile("photo", ".jpg");
            javax.imageio.ImageIO.write(image, "jpg", file);
            return file;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new student with no study yet. */
    public static OldUser signInNew() {
        String id = String.format("33010119900101%04d", ++registered + (int) (System.nanoTime() % 5000));
        LegacyApiClient.getApi().addUser(id, "1390000" + id.substring(14), "C1", "CITY0571").blockingGet();
        return signIn(id, "1390000" + id.substring(14));
    }
}

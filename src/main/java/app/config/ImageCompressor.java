/*
 * Shrinks an image from a file or a content Uri into a bitmap, JPEG or PNG bytes, a Base64 string
 * or a file. The ImageSource implementations read the bounds once at construction and reopen the
 * image for orientation and decoding. Every output method then picks a sample size from those
 * bounds, decodes, and rotates by the EXIF orientation. All but decodeBitmap then re-encode at
 * falling quality until the result is at most about 100 KB or the quality steps run out.
 */
package app.config;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import logging.Logger;

/**
 * 图片压缩工具类(Image Compresser)。<br/>
 * 执行流程如下：
 * 1、首先按照图片的宽高计算采样率压缩图片，即缩小图片 <br/>
 * 2、再按照 EXIF 方向旋转图片 <br/>
 * 3、最后按照质量压缩图片，直到小于约 100KB <br/>
 */

public class ImageCompressor {

    /**
     * Hides whether pixels come from a file path or a ContentResolver stream; width and height are
     * the raw bounds read when the source was built.
     */
    private interface ImageSource {
        int getOrientation();

        Bitmap decode(BitmapFactory.Options options);

        int getHeight();

        int getWidth();
    }

    private static class FileImageSource implements ImageSource {
        private int width;
        private int height;
        private File file;

        public FileImageSource(File file) {
            this.file = file;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels; both
            // are -1 if the image cannot be decoded.
            options.inJustDecodeBounds = true;
            options.inSampleSize = 1;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            width = options.outWidth;
            height = options.outHeight;

            Logger.log("width->%d\theight->%d", width, height);
        }

        @Override
        public int getOrientation() {
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(file.getAbsolutePath());
            } catch (IOException e) {
                Logger.error(e);
            }
            // A missing tag or unreadable file yields -1, which getImageOriention treats as no
            // rotation.
            return exif == null ? -1 : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        }

        @Override
        public Bitmap decode(BitmapFactory.Options options) {
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public int getWidth() {
            return width;
        }
    }

    private static class UriImageSource implements ImageSource {
        private int width;
        private int height;

        private ContentResolver resolver;
        private Uri uri;

        public UriImageSource(ContentResolver resolver, Uri uri) {
            this.resolver = resolver;
            this.uri = uri;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inSampleSize = 1;
            // Each read opens a new stream because decoding consumes it; an IOException here
            // escapes unchecked through sneakyThrow.
            try (InputStream in = openStream()) {
                BitmapFactory.decodeStream(in, null, options);
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
            width = options.outWidth;
            height = options.outHeight;

            Logger.log("width->%d\theight->%d", width, height);
        }

        private InputStream openStream() throws FileNotFoundException {
            return resolver.openInputStream(uri);
        }

        @Override
        public int getOrientation() {
            ExifInterface exif = null;
            try (InputStream in = openStream()) {
                exif = new ExifInterface(in);
            } catch (IOException e) {
                Logger.error(e);
            }
            return exif == null ? -1 : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        }

        @Override
        public Bitmap decode(BitmapFactory.Options options) {
            try (InputStream in = openStream()) {
                return BitmapFactory.decodeStream(in, null, options);
            } catch (IOException e) {
                Logger.error(e);
                // A failed read returns null to the caller instead of throwing.
                return null;
            }
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public int getWidth() {
            return width;
        }
    }

    /*输出图片类型
     * TRUE = .png
     * false = .jpg
     * */
    private boolean usePng = false;

    private ImageSource source;


    /**
     * Package-private so any ImageSource can be supplied; the public constructors wrap a File, or
     * a ContentResolver and Uri.
     */
    ImageCompressor(ImageSource source, boolean shouldUsePng) {
        this.usePng = shouldUsePng;
        this.source = source;
    }

    public ImageCompressor(File filePath, boolean shouldUsePng) {
        this(new FileImageSource(filePath), shouldUsePng);
    }

    public ImageCompressor(ContentResolver resolver, Uri uri, boolean usePng) {
        this(new UriImageSource(resolver, uri), usePng);
    }


    /**
     * Only positive odd values are bumped, e.g. 1001 becomes 1002. Because Java's % keeps the
     * sign, -1 from a failed bounds read stays -1.
     */
    private int roundToEven(int num) {
        if (num % 2 == 1) {
            return num + 1;
        }
        return num;
    }

    /**
     * Chooses a sample size from the longer side and the short-to-long ratio. Near-square images
     * (ratio above 0.5625) use fixed bands: 4000x3000 has ratio 0.75 and gives 2, a long side
     * under 1664 gives 1, 4991 to 10239 gives 4, and 10240 or more, or exactly 4990, gives long
     * side / 1280. Ratios in (0.5, 0.5625] use long side / 1280, at least 1. Narrower images use
     * the short side over 1280, rounded up: 3000x1000 gives ceil(0.78) = 1.
     */
    private int calculateInSampleSize() {
        int width = roundToEven(source.getWidth());
        int height = roundToEven(source.getHeight());

        int sampleSize = 1;

        int imgsize = Math.max(width, height);
        float scale = (float) Math.min(width, height) / imgsize;

        if (scale <= 1 && scale > 0.5625) {
            if (imgsize < 1664) {
                sampleSize = 1;
            } else if (imgsize < 4990) {
                sampleSize = 2;
            } else if (imgsize > 4990 && imgsize < 10240) {
                sampleSize = 4;
            } else {
                sampleSize = imgsize / 1280 == 0 ? 1 : imgsize / 1280;
            }
        } else if (scale <= 0.5625 && scale > 0.5) {
            sampleSize = imgsize / 1280 == 0 ? 1 : imgsize / 1280;
        } else {
            sampleSize = (int) Math.ceil(imgsize / (1280.0 / scale));
        }

        return sampleSize;
    }

    private Bitmap rotateBitmap(Bitmap bm) {
        float rotation = getImageOriention();

        if ((int) rotation == 0)
            return bm;

        Matrix matrix = new Matrix();
        // Rotates about the centre; createBitmap with the matrix yields a new bitmap whose width
        // and height swap for 90 and 270 degrees.
        matrix.setRotate(rotation, (float) bm.getWidth() / 2, (float) bm.getHeight() / 2);

        bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        return bm;
    }

    /**
     * Maps only the three pure-rotation EXIF values to degrees. Mirrored orientations, normal and
     * -1 all give 0, so the bitmap is returned unrotated.
     */
    private float getImageOriention() {
        int orientation = source.getOrientation();

        // Then the rotation value is as follows:
        // ORIENTATION_ROTATE_90	Value: 6
        // ORIENTATION_ROTATE_270	Value: 8
        // ORIENTATION_ROTATE_180	Value: 3
        float rotation = 0F;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90F;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270F;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180F;
                break;
        }

        return rotation;
    }

    /**
     * Uses the same sampling and rotation as the compress methods but returns the bitmap without
     * re-encoding.
     */
    public Bitmap decodeBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = calculateInSampleSize();
        Logger.log("inSampleSize->%d", options.inSampleSize);
        return rotateBitmap(source.decode(options));
    }

    public byte[] compressToBytes() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = calculateInSampleSize();
        Logger.log("inSampleSize->%d", options.inSampleSize);
        Bitmap bmp = rotateBitmap(source.decode(options));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
        for (int options2 = 60; options2 > 10 && (baos.size() == 0 || baos.size() / 1024.0f > 100); options2 -= 10) {
            baos.reset();
            bmp.compress(this.usePng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, options2, baos);
            Logger.log("compressed size->%f KB", baos.size() / 1024f);
        }

        return baos.toByteArray();
    }

    public void compressToFile(File dest) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = calculateInSampleSize();
        Logger.log("inSampleSize->%d", options.inSampleSize);
        Bitmap bmp = rotateBitmap(source.decode(options));

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(dest);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
            int i = 60;
            while (i > 10
                    && (baos.size() == 0 || baos.size() / 1024.0f > 100)) {
                baos.reset();// 重置baos即清空baos.
                bmp.compress(this.usePng ? Bitmap.CompressFormat.PNG
                        : Bitmap.CompressFormat.JPEG, i, baos);
                i -= 10;
            }
            // Re-encodes straight into the file at the last tried quality, i + 10. In the 150 KB
            // then 90 KB case, i ends at 40 and the file is written at 50.
            bmp.compress(this.usePng ? Bitmap.CompressFormat.PNG
                            : Bitmap.CompressFormat.JPEG, i + 10,
                    fos);
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            throw sneakyThrow(e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String compressToBase64() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = calculateInSampleSize();
        Logger.log("inSampleSize->%d", options.inSampleSize);
        Bitmap bmp = rotateBitmap(source.decode(options));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
        for (int options2 = 60; options2 > 10 && (baos.size() == 0 || baos.size() / 1024.0f > 100); options2 -= 10) {
            baos.reset();
            bmp.compress(this.usePng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, options2, baos);
            Logger.log("width->%d,height->%d\tcompressed size->%f KB", bmp.getWidth(), bmp.getHeight(), baos.size() / 1024f);
        }

        // NO_WRAP keeps the Base64 text on one line, unlike Base64Utils, which uses DEFAULT.
        String result = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    // 不声明受检异常而将其原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Decodes an image file into a smaller bitmap in two passes. The first pass reads only the source
 * size, sampleSize then picks a power-of-two reduction against the requested size, and the second
 * pass decodes the pixels at that reduction.
 */
package cc.seltavik.com.chefchili.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ScalingUtilities {

    /** FIT keeps the whole image inside the size; CROP fills the size. */
    public enum ScalingLogic {
        CROP, FIT
    }

    /**
     * Decodes the file at the largest power-of-two reduction that still covers the size under the
     * scaling logic.
     */
    public static Bitmap decodeScaledBitmap(String path, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, scalingLogic);
        return BitmapFactory.decodeFile(path, options);
    }

    private static int sampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        float srcAspect = (float) srcWidth / srcHeight;
        float dstAspect = (float) dstWidth / dstHeight;
        // FIT measures by the side that overflows more and CROP by the side that overflows less.
        // For example, 4000x3000 into 400x400 under FIT is wider than the target, so ratio is
        // 4000/400 = 10 and the loop grows sample 1, 2, 4, 8, stopping before 16. A source smaller
        // than the target gives ratio 0 by integer division, so sample stays 1.
        boolean byWidth = scalingLogic == ScalingLogic.FIT ? srcAspect > dstAspect : srcAspect <= dstAspect;
        int ratio = byWidth ? srcWidth / dstWidth : srcHeight / dstHeight;
        int sample = 1;
        while (sample * 2 <= ratio) {
            sample *= 2;
        }
        return sample;
    }
}

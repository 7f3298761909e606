/*
 * A Picasso transformation that turns an image into a circular bitmap, optionally ringed in white;
 * key tells Picasso's cache the two variants apart.
 */
package cc.seltavik.com.chefchili.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Crops an image to a circle from its centre; with border, a thin white ring is drawn round it.
 */
public class CircleTransform implements Transformation {
    private final boolean border;

    public CircleTransform(boolean border) {
        this.border = border;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // Centre crop to a square: a 300x200 image gives size 200 and an x offset of 50. The
        // source is recycled only when a new bitmap came back, as Picasso expects of a
        // transformation.
        Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
        if (squared != source) {
            source.recycle();
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        if (border) {
            Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
            ring.setStyle(Paint.Style.STROKE);
            ring.setColor(Color.WHITE);
            // The stroke grows with size but is at least 2 pixels: size 200 gives 5. The ring's
            // radius is reduced by half the stroke so the ring stays inside the bitmap.
            ring.setStrokeWidth(Math.max(2f, size / 40f));
            canvas.drawCircle(radius, radius, radius - ring.getStrokeWidth() / 2, ring);
        }
        squared.recycle();
        return bitmap;
    }

    @Override
    public String key() {
        return "circle(border=" + border + ")";
    }
}

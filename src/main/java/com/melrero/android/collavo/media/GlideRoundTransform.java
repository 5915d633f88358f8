/*
 * A Glide transformation that scales a bitmap to the requested size, then rounds its corners
 * through ImageLibrary with the radius given to the constructor.
 */
package com.melrero.android.collavo.media;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class GlideRoundTransform extends BitmapTransformation {

    float radius = 3.0f;

    public GlideRoundTransform(Context context, float radius) {
        super(context);
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Scaling is skipped when the size already matches. Otherwise it stretches to exactly
        // outWidth by outHeight without keeping the aspect ratio.
        Bitmap resized = ( toTransform.getWidth() == outWidth && toTransform.getHeight() == outHeight ) ? toTransform : Bitmap.createScaledBitmap(toTransform, outWidth, outHeight, true);
        Bitmap converted = ImageLibrary.getRoundedCornerBitmap(resized, radius);
        return converted;
    }

    @Override
    public String getId() {
        // Glide uses this id to identify the transformation in its cache keys, so it names the
        // radius too.
        return Glide_Round_Transformation + radius;
    }

    private static final String Glide_Round_Transformation = "Glide_Round_Transformation";
}

package com.pelsavio.cobranding;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

/**
 * Makes drawables of the co-branding image files that CoBrandingManager copies out of the APK or a
 * downloaded zip. Those images are compiled as the build compiles resources, so a ".9.png" carries
 * its nine-patch chunk and becomes a NinePatchDrawable; every other image a BitmapDrawable.
 */
public class DrawableTool {

    /**
     * Null when the file can not be decoded.
     */
    public static Drawable decodeDrawableFromFileCompiled(Context context, String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        byte[] chunk = bitmap.getNinePatchChunk();
        if (chunk != null && NinePatch.isNinePatchChunk(chunk)) {
            return new NinePatchDrawable(context.getResources(), bitmap, chunk, new Rect(), null);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}

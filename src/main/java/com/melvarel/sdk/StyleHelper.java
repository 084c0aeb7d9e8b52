package com.melvarel.sdk;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Internal use only. Reads dimensions from a style; 0 when the style does not set them.
 */
class StyleHelper {
    public int getDimensionAttribute(Context context, int attribute, int styleRes) {
        TypedArray values = context.obtainStyledAttributes(styleRes, new int[]{attribute});
        try {
            return values.getDimensionPixelSize(0, 0);
        } finally {
            // Recycled in finally, so the TypedArray is returned even if reading throws.
            values.recycle();
        }
    }

    public int getDimensionFromStyle(Context context, int attribute, int styleRes) {
        // Same result as getDimensionAttribute.
        return getDimensionAttribute(context, attribute, styleRes);
    }
}

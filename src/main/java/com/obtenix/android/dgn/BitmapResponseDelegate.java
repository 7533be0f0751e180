/*
 * A one-method callback that hands over a captured frame as a Bitmap.
 */
package com.obtenix.android.dgn;

import android.graphics.Bitmap;

/**
 * Receives a captured frame as a Bitmap.
 */
public interface BitmapResponseDelegate
{
    void onBitmapReceived(Bitmap bitmap);
}

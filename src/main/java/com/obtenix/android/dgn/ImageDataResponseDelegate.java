/*
 * A callback that takes a captured frame as an int array of pixels and answers with a boolean.
 */
package com.obtenix.android.dgn;

/**
 * Receives a captured frame as ARGB_8888 pixels, row by row.
 */
public interface ImageDataResponseDelegate
{
    boolean onImageDataReceived(int[] imageData);
}

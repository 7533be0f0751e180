package com.obtenix.android.dgn;

/**
 * The application's local state, kept by the native library.
 */
public interface ILocalState
{
}

package com.obtenix.android.dgn;

/**
 * Local state of the running application.
 */
class LocalState implements ILocalState
{
}

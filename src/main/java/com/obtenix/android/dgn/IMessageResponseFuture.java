/*
 * Declares a future that yields a MessageResponse and adds a listener overload that takes no
 * executor.
 */
package com.obtenix.android.dgn;

import com.google.common.util.concurrent.ListenableFuture;

public interface IMessageResponseFuture extends ListenableFuture<MessageResponse> {
    void addListener(Runnable listener);
}

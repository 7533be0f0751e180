/*
 * Adapts a Guava ListenableFuture of MessageResponse to IMessageResponseFuture by forwarding each
 * call to the wrapped future, which alone holds the completion, cancellation and result state. The
 * stored executor serves only the one-argument addListener, so callers can attach listeners
 * without naming an executor.
 */
package com.obtenix.android.dgn;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class MessageResponseFuture implements IMessageResponseFuture
{
    private ListenableFuture<MessageResponse> m_future;
    private ExecutorService m_executor;

    /**
     * Neither argument is checked here; with a null future every forwarding method throws
     * NullPointerException.
     */
    protected MessageResponseFuture( ListenableFuture<MessageResponse> future, ExecutorService executor)
    {
        m_future = future;
        m_executor = executor;
    }

    @Override
    public void addListener( Runnable listener, Executor executor )
    {
        m_future.addListener( listener, executor );
    }

    @Override
    public boolean cancel( boolean mayInterruptIfRunning )
    {
        return m_future.cancel( mayInterruptIfRunning );
    }

    @Override
    public MessageResponse get()
        throws
        InterruptedException,
            ExecutionException
    {
        return m_future.get();
    }

    @Override
    public MessageResponse get(long timeout, TimeUnit unit)
        throws
        InterruptedException,
            ExecutionException,
            TimeoutException
    {
        return m_future.get(timeout, unit);
    }

    @Override
    public boolean isCancelled() {
        return m_future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return m_future.isDone();
    }

    @Override
    public void addListener( Runnable listener)
        {
        // Runs the listener on the executor given at construction; if the future is already done,
        // the listener is handed to that executor at once.
        m_future.addListener( listener, m_executor );
        }
}

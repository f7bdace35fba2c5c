/*
 * One-way cancel flag; volatile makes a cancel from one thread visible to another.
 */
package com.callavio.com;

public class BasicCancelSignal implements CancelSignal
{
    private volatile boolean cancelled;

    @Override
    public void cancel()
    {
        cancelled = true;
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }
}

package com.callavio.com;

/**
 * Lets one thread ask a task running on another to stop.
 */
public interface CancelSignal
{
    void cancel();

    boolean isCancelled();
}

/*
 * Declares a single query, isRunning, which implementers answer to report their running state.
 */
package com.norromex.showsound;

public interface IRunningState
{
   boolean isRunning();
}

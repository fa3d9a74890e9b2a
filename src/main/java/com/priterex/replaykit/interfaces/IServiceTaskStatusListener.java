/*
 * Start and end signals for the service's task; on the end signal the controller fetches the
 * recording path and unbinds.
 */
package com.priterex.replaykit.interfaces;

public interface IServiceTaskStatusListener {
    void onServiceTaskStarted();
    void onServiceTaskEnded();
}

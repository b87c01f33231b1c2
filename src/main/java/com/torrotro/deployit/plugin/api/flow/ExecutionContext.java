/*
 * Sink that a running step writes its log lines into.
 */
package com.torrotro.deployit.plugin.api.flow;

public interface ExecutionContext {

    /** Writes one line into the log of the running step. */
    void logOutput(String output);
}

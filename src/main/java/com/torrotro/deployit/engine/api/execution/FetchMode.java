/*
 * Chooses whether listed tasks carry their steps (FULL) or none (SUMMARY).
 */
package com.torrotro.deployit.engine.api.execution;

public enum FetchMode {
    SUMMARY, FULL
}

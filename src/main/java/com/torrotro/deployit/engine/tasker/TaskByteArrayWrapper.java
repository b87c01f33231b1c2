/*
 * Holds a task's serialized bytes as a Serializable value; the array is stored and returned as is,
 * without copying.
 */
package com.torrotro.deployit.engine.tasker;

import java.io.Serializable;

public class TaskByteArrayWrapper implements Serializable {

  private final byte[] serializedTask;

  public TaskByteArrayWrapper(byte[] serializedTask) {
    this.serializedTask = serializedTask;
  }

  public byte[] getSerializedTask() {
    return serializedTask;
  }

}

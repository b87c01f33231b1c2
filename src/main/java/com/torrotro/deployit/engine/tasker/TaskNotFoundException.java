/*
 * Signals an unknown task id, and its annotation maps it to HTTP status 404.
 */
package com.torrotro.deployit.engine.tasker;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

/**
 * This exception is thrown when a task with a specified id could not be found.
 *
 */
@HttpResponseCodeResult(statusCode = 404)
public class TaskNotFoundException extends DeployitException {

    public TaskNotFoundException(String location, String id) {
        // For location "archive" and id "t1" the message reads: The task with id [t1] could not be
        // found in the archive.
        super(String.format("The task with id [%s] could not be found in the %s", id, location));
    }
}

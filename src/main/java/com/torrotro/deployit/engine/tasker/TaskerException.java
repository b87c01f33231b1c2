/*
 * General engine error reported as HTTP 400; the message-only constructor is package-private, so
 * code outside this package must supply a cause.
 */
package com.torrotro.deployit.engine.tasker;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

@HttpResponseCodeResult(statusCode = 400)
public class TaskerException extends DeployitException {

    TaskerException(String msg) {
        super(msg);
    }

    public TaskerException(Throwable cause, String message) {
        super(cause, message);
    }
}

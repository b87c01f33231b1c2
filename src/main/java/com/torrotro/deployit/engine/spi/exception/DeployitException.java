/*
 * Unchecked exception carrying a message and, optionally, the cause that triggered it.
 */
package com.torrotro.deployit.engine.spi.exception;

public class DeployitException extends RuntimeException {

    public DeployitException(String message) {
        super(message);
    }

    public DeployitException(Throwable cause, String message) {
        super(message, cause);
    }
}

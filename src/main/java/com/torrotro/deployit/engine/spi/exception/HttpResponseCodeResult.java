/*
 * Runtime-visible annotation putting an HTTP status code on a type.
 */
package com.torrotro.deployit.engine.spi.exception;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HttpResponseCodeResult {
    int statusCode();
}

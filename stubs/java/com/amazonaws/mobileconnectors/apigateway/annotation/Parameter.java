/*
 * Stand-in for the AWS Mobile SDK API Gateway client annotation
 * com.amazonaws.mobileconnectors.apigateway.annotation.Parameter (aws-android-sdk-apigateway-core,
 * not served). ApiClientFactory (this folder) reads it.
 */
package com.amazonaws.mobileconnectors.apigateway.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A method argument sent as a path segment, query parameter or header under name; location is
 * "path", "query" or "header". The one argument without it is the JSON body.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Parameter {
    String name();

    String location();
}

/*
 * Stand-in for the AWS Mobile SDK API Gateway client annotation
 * com.amazonaws.mobileconnectors.apigateway.annotation.Operation (aws-android-sdk-apigateway-core,
 * not served). ApiClientFactory (this folder) reads it.
 */
package com.amazonaws.mobileconnectors.apigateway.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The HTTP method and the path (relative to the endpoint, with {name} placeholders) of one client
 * method.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Operation {
    String method() default "GET";

    String path() default "/";
}

/*
 * Stand-in for the AWS Mobile SDK API Gateway client annotation
 * com.amazonaws.mobileconnectors.apigateway.annotation.Service (aws-android-sdk-apigateway-core,
 * not served). ApiClientFactory (this folder) reads it.
 */
package com.amazonaws.mobileconnectors.apigateway.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a generated client interface; endpoint is its default base URL.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Service {
    String endpoint() default "";
}

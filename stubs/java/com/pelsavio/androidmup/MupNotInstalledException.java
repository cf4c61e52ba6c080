/*
 * Stand-in for com.pelsavio.androidmup.MupNotInstalledException (see MupAgent): the sign-in agent
 * app is not installed.
 */
package com.pelsavio.androidmup;

public class MupNotInstalledException extends Exception {
}

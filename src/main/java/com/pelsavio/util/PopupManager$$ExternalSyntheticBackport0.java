/*
 * Declares an empty final class in this package, with no fields or methods.
 */
package com.pelsavio.util;

public final class PopupManager$$ExternalSyntheticBackport0 {
}

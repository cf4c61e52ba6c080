/*
 * Sorts items by a string key with the default locale's Collator instead of plain character-code
 * order.
 */
package com.pelsavio.util

import java.text.Collator
import java.util.Locale

inline fun <T> Iterable<T>.sortedByLocaleAware(crossinline selector: (T) -> String): List<T> {
    val collator = Collator.getInstance(Locale.getDefault())
    return sortedWith { p1, p2 ->
        collator.compare(selector(p1), selector(p2))
    }
}

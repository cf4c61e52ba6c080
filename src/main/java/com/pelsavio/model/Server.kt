/*
 * Server record whose countryCode is the code's first two characters, or the whole code when
 * shorter.
 */
package com.pelsavio.model

data class Server(
    val serverCode: String,
    val serverName: String?
) {
    var maintained: Boolean = false
    val countryCode: String
        get() {
            return if (serverCode.length > 2) {
                serverCode.substring(0, 2)
            } else {
                serverCode
            }
        }
}

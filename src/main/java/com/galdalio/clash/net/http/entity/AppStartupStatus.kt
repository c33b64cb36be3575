/*
 * id stays null when the answer has no data or no id.
 */
package com.galdalio.clash.net.http.entity

/**
 * Connection start answer: data.id is the new connection's id.
 */
class AppStartupStatus(val code: Int = 0, val data: Data? = null) {
    class Data(val id: Int? = null)
}

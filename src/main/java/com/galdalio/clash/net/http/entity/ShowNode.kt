/*
 * A missing code stays null, not 0, and a missing countryFlag is false.
 */
package com.galdalio.clash.net.http.entity

/**
 * Select-node info: countryFlag tells whether the location entry is shown. code 200 is success.
 */
class ShowNode(val code: Int? = null, val data: Data? = null) {
    class Data(val countryFlag: Boolean = false)
}

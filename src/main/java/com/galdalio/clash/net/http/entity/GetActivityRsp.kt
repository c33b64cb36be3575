/*
 * Reaching the activities takes data?.data?.list, because any level is null when the answer leaves
 * it out.
 */
package com.galdalio.clash.net.http.entity

/**
 * Activity list, nested as data.data.list. code 200 is success.
 */
class GetActivityRsp(val code: Int = 0, val data: Data? = null) {
    class Data(val data: Page? = null)

    class Page(val list: List<Activity>? = null)

    class Activity(val content: String? = null, val redirectLink: String? = null)
}

package com.galdalio.clash.net.http.entity

/**
 * Subscription answer: data is the URL of the account's node list. code "1000" is success.
 */
class SubscriptionRsp(val code: String? = null, val msg: String? = null, val data: String? = null)

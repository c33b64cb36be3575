/*
 * code is a string here, so success is the text 1000, not a number.
 */
package com.galdalio.clash.net.http.entity

/**
 * One page of the account's expense records. code "1000" is success.
 */
class ExpensesRecordRsp(val code: String? = null, val data: Data? = null) {
    /**
     * Null when the answer has no records.
     */
    class Data(val expensesRecords: List<ExpensesRecord>? = null)

    /**
     * reportFlag stays null until the order has been reported.
     */
    class ExpensesRecord(val id: Int? = null, val reportFlag: Boolean? = null)
}

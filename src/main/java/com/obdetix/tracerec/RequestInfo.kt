/*
 * Holds one request's settings as a mutable data class with a default for every field, so an
 * instance can be created empty and filled in field by field.
 */
package com.obdetix.tracerec

data class RequestInfo(
    var actionType: String = "",
    var orderId: String = "",
    var replay: String = "",
    var machineCode: String = "",
    var softname: String = "",
    var softtype: Int = 0,
    var key: String = "",
    var title: String = "",
    var qrOrtitle: String = "",
    var softversion: String = "", // 软件版本
    var autoStr: String = "",
    var body: String = "",
    var encryptIv: String = "",
    var encryptKey: String = "",
    var isauto: Boolean = true,
    var qrimg: Boolean = false
)

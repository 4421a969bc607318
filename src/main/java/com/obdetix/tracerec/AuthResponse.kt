/*
 * Every string and list field starts empty, so readers get blanks rather than null for anything
 * the parse leaves unset. Only configTests stays null until assigned.
 */
package com.obdetix.tracerec

/** Plain fields of the licence server's answer, filled by EncryptionHelper.parseAuthResponse. */
class AuthResponse {
    var message: String = ""
    var data: String = ""
    var demoAccount: String = ""
    var payPalPayLink: String = ""
    var payQrCode: String = ""
    var qqLink: String = ""
    var priceStr: String = ""
    var exchangeRate: String = ""
    var updateSite: String = ""
    var imgStrVal: String = ""
    var common: String = ""
    var smtpList: List<String> = emptyList()
    var proxyList: List<String> = emptyList()
    var configTests: ConfigTests? = null
}

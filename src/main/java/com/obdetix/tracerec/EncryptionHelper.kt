/*
 * Derives an AES key and IV from two seed strings and uses them to encrypt and decrypt Base64
 * text. It also builds the outgoing request record and maps a JSON auth reply into an
 * AuthResponse. requestString joins a RequestInfo's fields and passes them to encryptString with
 * that info's own IV and key seeds. decryptInnerData opens an encrypted payload through
 * decryptString. Both crypto paths derive key and IV the same way, so text only decrypts with the
 * same pair of seeds that encrypted it. No method here throws; failures come back as an empty
 * string or a partly filled response.
 */
package com.obdetix.tracerec

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

object EncryptionHelper {

    /**
     * Returns the 16-byte MD5 digest of the UTF-8 bytes, which is exactly the AES block size that
     * IvParameterSpec needs for CBC.
     */
    private fun getMD5Binary(input: String): ByteArray {
        val digest = MessageDigest.getInstance("MD5")
        return digest.digest(input.toByteArray(Charsets.UTF_8))
    }

    /**
     * Returns the 32-byte SHA-256 digest, so the derived AES key is 256 bits whatever the seed
     * length.
     */
    private fun getSHA256Binary(input: String): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(input.toByteArray(Charsets.UTF_8))
    }

    /**
     * AES 加解密参数：
     * Key 为 SHA256 派生，IV 为 MD5 派生，填充模式为 PKCS7Padding
     */
    fun encryptString(ivSeed: String, keySeed: String, plainText: String): String {
        return try {
            val ivHex = getMD5Binary(ivSeed)
            val aesKey = getSHA256Binary(keySeed)

            // A new Cipher is made on every call, so concurrent calls never share cipher state.
            val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
            val keySpec = SecretKeySpec(aesKey, "AES")
            val ivSpec = IvParameterSpec(ivHex)
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)
            val encryptedBytes = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
            // NO_WRAP leaves out line breaks, so the result is one unbroken Base64 line.
            Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)
        } catch (e: Exception) {
            // The error is printed and an empty string returned. Real ciphertext is never empty,
            // because PKCS7 always adds at least one padding byte (plaintext of 16 bytes becomes
            // 32), so an empty result here means encryption failed.
            e.printStackTrace()
            ""
        }
    }

    fun decryptString(ivSeed: String, keySeed: String, base64Cipher: String): String {
        // Empty input returns before any digest or Base64 work.
        if (base64Cipher.isEmpty()) return ""
        return try {
            val ivHex = getMD5Binary(ivSeed)
            val aesKey = getSHA256Binary(keySeed)
            // DEFAULT decoding also accepts input with line breaks, as well as the single-line
            // NO_WRAP output of encryptString.
            val cipherBytes = Base64.decode(base64Cipher, Base64.DEFAULT)
            if (cipherBytes.isEmpty()) return ""

            val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
            val keySpec = SecretKeySpec(aesKey, "AES")
            val ivSpec = IvParameterSpec(ivHex)
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
            // doFinal checks the PKCS7 padding, so a wrong key or IV normally fails here, and the
            // catch turns that into an empty string.
            val decryptedBytes = cipher.doFinal(cipherBytes)
            String(decryptedBytes, Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * 解析外层返回 AuthResponse 明文字段，并映射所有附加配置对象
     */
    fun parseAuthResponse(jsonRaw: String): AuthResponse {
        // Fields are filled one by one. If parsing throws part way, the fields set before the
        // error keep their values and the rest keep AuthResponse's defaults.
        val response = AuthResponse()
        try {
            val root = JSONObject(jsonRaw)
            // optString returns the given empty default when the key is absent, so missing text
            // fields never throw.
            response.message = root.optString("Message", "")
            response.data = root.optString("Data", "")
            response.demoAccount = root.optString("DemoAccount", "")
            response.payPalPayLink = root.optString("PayPalPayLink", "")
            response.payQrCode = root.optString("PayQrCode", "")
            response.qqLink = root.optString("QqLink", "")
            response.priceStr = root.optString("PriceStr", "")
            response.exchangeRate = root.optString("ExchangeRate", "")
            response.updateSite = root.optString("UpdateSite", "")
            response.imgStrVal = root.optString("ImgStrVal", "")
            response.common = root.optString("Common", "")

            // 解析 SmtpList
            if (root.has("SmtpList") && !root.isNull("SmtpList")) {
                // getJSONArray throws if the value is not an array. That ends the whole parse, so
                // ProxyList and ConfigTests are then skipped too.
                val arr = root.getJSONArray("SmtpList")
                val list = ArrayList<String>()
                for (i in 0 until arr.length()) {
                    list.add(arr.getString(i))
                }
                response.smtpList = list
            }

            // 解析 ProxyList
            if (root.has("ProxyList") && !root.isNull("ProxyList")) {
                val arr = root.getJSONArray("ProxyList")
                val list = ArrayList<String>()
                for (i in 0 until arr.length()) {
                    list.add(arr.getString(i))
                }
                response.proxyList = list
            }

            // 解析 ConfigTests 配置
            if (root.has("ConfigTests") && !root.isNull("ConfigTests")) {
                // A ConfigTests value that is not an object throws here. The fields already parsed
                // stay, but configTests is left unset.
                val cfg = root.getJSONObject("ConfigTests")
                response.configTests = ConfigTests(
                    blocked204 = cfg.optString("Blocked204", ""),
                    generate204 = cfg.optString("Generate204", ""),
                    speedTestUrl = cfg.optString("SpeedTestUrl", ""),
                    bakSpeedUrl = cfg.optString("BakSpeedUrl", ""),
                    userAgent = cfg.optString("UserAgent", ""),
                    ipSites = cfg.optString("IpSites", "")
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return response
    }

    /**
     * 用给定的 iv / key 解密内层数据
     */
    fun decryptInnerData(encryptedData: String, iv: String, key: String): String {
        // The argument order differs from decryptString: payload first here, then iv and key.
        if (encryptedData.isEmpty()) return ""
        return decryptString(iv, key, encryptedData)
    }

    /**
     * 组装请求报文并加密
     */
    fun requestString(context: Context, requestInfo: RequestInfo): String {
        // 以 \u0007 分隔各字段：
        // actionType + \a + orderId + \a + replay + \a + machineCode + \a + softname + \a + "" + \a + "0" + \a + softtype + \a + key + \a + qrOrtitle + \a + softversion + \a + autoStr + \a + body
        val builder = StringBuilder()
        // Fields are joined by the U+0007 control character in a fixed order: 13 fields with 12
        // separators. Position carries meaning, so a value that itself contains U+0007 would shift
        // every later field.
        builder.append(requestInfo.actionType)
        builder.append('\u0007')
        builder.append(requestInfo.orderId)
        builder.append('\u0007')
        builder.append(requestInfo.replay)
        builder.append('\u0007')
        builder.append(requestInfo.machineCode)
        builder.append('\u0007')
        builder.append(requestInfo.softname)
        builder.append('\u0007')
        builder.append("") // 空字段
        builder.append('\u0007')
        builder.append("0")
        builder.append('\u0007')
        builder.append(requestInfo.softtype)
        builder.append('\u0007')
        builder.append(requestInfo.key)
        builder.append('\u0007')
        builder.append(requestInfo.qrOrtitle)
        builder.append('\u0007')
        builder.append(requestInfo.softversion)
        builder.append('\u0007')
        builder.append(requestInfo.autoStr)
        builder.append('\u0007')
        builder.append(requestInfo.body)

        // The joined record is encrypted with the RequestInfo's own seeds. If encryption fails,
        // the result is an empty string.
        return encryptString(requestInfo.encryptIv, requestInfo.encryptKey, builder.toString())
    }
}

package com.dorsazo.ekoconnect.utils

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object StringUtils {
    /**
     * Curates a JSON to make it pretty and well formatted
     */
    fun formatJsonForQuery(input: String): String {
        // Also spaces colons and commas inside string values: {"a":1,"b":2} becomes {"a": 1, "b":
        // 2}.
        return input.replace(":", ": ").replace(",", ", ")
    }

    /**
     * Hash a secret key with a value with the HMAC 256 algorithm
     */
    fun generateHashWithHmac256(data: String, secret: String): String {
        // Any failure yields an empty string instead of throwing.
        return try {
            val hmac = hmac("HmacSHA256", secret.toByteArray(), data.toByteArray())
            hmac.toHexString()
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    @Throws(NoSuchAlgorithmException::class, InvalidKeyException::class)
    private fun hmac(algorithm: String, key: ByteArray, message: ByteArray): ByteArray {
        val mac = Mac.getInstance(algorithm)
        mac.init(SecretKeySpec(key, algorithm))
        return mac.doFinal(message)
    }

    /**
     * Two lowercase hex digits per byte, so a 32-byte HmacSHA256 result gives 64 characters.
     */
    fun ByteArray.toHexString() = joinToString("") { "%02x".format(it) }

    /**
     * Return a sanitized URL from a base one if provided
     */
    fun urlify(base: String, endpoint: String): String {
        // Exactly one slash joins the parts: "host/" with "v1" gives "host/v1".
        var url = if (base.endsWith("/")) base.substringBeforeLast("/") else base
        url += if (!endpoint.startsWith("/")) "/$endpoint" else endpoint

        return url
    }
}

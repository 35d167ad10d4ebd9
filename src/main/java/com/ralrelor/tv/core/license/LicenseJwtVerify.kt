/*
 * Checks a signed license token, made of three dot-separated base64url parts, against an RSA
 * public key given as PEM text and against the identity of the current device. verify checks the
 * token's shape, then the SHA256withRSA signature over the header and payload text. Only after the
 * signature passes does it decode the payload JSON into Payload through parsePayload;
 * parsePublicKey turns the PEM into a key. Each failure returns a Result with valid false and the
 * first failing Reason, with the payload attached once it has been parsed. The header part is
 * signed but never decoded.
 */
package com.ralrelor.tv.core.license

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object LicenseJwtVerify {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * URL-safe alphabet, matching base64url token parts; it also accepts unpadded input.
     */
    private val urlDecoder: Base64.Decoder = Base64.getUrlDecoder()

    data class Payload(
        val iss: String? = null,
        val sub: String? = null,
        val mac: String? = null,
        val motherboardUuid: String? = null,
        val licenseType: String? = null,
        val appType: String? = null,
        val permissions: List<String> = emptyList(),
        val jti: String? = null,
        val iat: Long? = null,
        val exp: Long? = null,
        val licenseExpiry: Long? = null,
        val bannerMessage: String? = null,
        val bannerShowTime: Int? = null,
    )

    enum class Reason {
        VALID,
        MALFORMED_TOKEN,
        INVALID_SIGNATURE,
        INVALID_PAYLOAD,
        INVALID_PUBLIC_KEY,
        EXPIRED,
        MAC_MISMATCH,
        MOTHERBOARD_UUID_MISMATCH,
    }

    data class Result(
        val valid: Boolean,
        val reason: Reason,
        val payload: Payload? = null,
    )

    /**
     * Checks run in a fixed order: shape, signature decoding, key, signature, payload, expiry,
     * MAC, motherboard. nowUtcSeconds is in epoch seconds, so tests can pass a fixed time.
     */
    fun verify(
        token: String,
        publicKeyPem: String,
        expected: DeviceIdentity,
        nowUtcSeconds: Long = System.currentTimeMillis() / 1000,
    ): Result {
        val parts = token.split('.')
        /**
         * "a.b" gives 2 parts and "a.b.c.d" gives 4; both are rejected.
         */
        if (parts.size != 3) return Result(false, Reason.MALFORMED_TOKEN)

        val headerB64 = parts[0]
        val payloadB64 = parts[1]
        val signatureB64 = parts[2]

        /**
         * The signature covers the text exactly as received, so changing any character of the
         * header or payload makes verification fail.
         */
        val signedInput = "$headerB64.$payloadB64".toByteArray(Charsets.US_ASCII)
        val signature = runCatching { urlDecoder.decode(signatureB64) }.getOrElse {
            return Result(false, Reason.MALFORMED_TOKEN)
        }

        val key = parsePublicKey(publicKeyPem) ?: return Result(false, Reason.INVALID_PUBLIC_KEY)
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(key)
        verifier.update(signedInput)
        /**
         * A signature of the wrong length can throw instead of returning false; that case is
         * counted as a bad signature.
         */
        val signatureOk = runCatching { verifier.verify(signature) }.getOrDefault(false)
        if (!signatureOk) return Result(false, Reason.INVALID_SIGNATURE)

        val payload = parsePayload(payloadB64) ?: return Result(false, Reason.INVALID_PAYLOAD)

        payload.exp?.let {
            // With exp 100, now 100 is still valid and now 101 is expired. A token without exp is
            // never expired here.
            if (it < nowUtcSeconds) return Result(false, Reason.EXPIRED, payload)
        }

        // The MAC binding is only enforced for temporary licenses.
        if (payload.licenseType?.equals("temporary", ignoreCase = true) == true) {
            val tokenMac = payload.mac
            // The check is skipped when the token's mac is missing or blank. The comparison
            // ignores case, so "AA:BB" matches "aa:bb".
            if (!tokenMac.isNullOrBlank() && !tokenMac.equals(expected.mac, ignoreCase = true)) {
                return Result(false, Reason.MAC_MISMATCH, payload)
            }
        }

        val tokenMb = payload.motherboardUuid
        /**
         * Unlike the MAC check, this applies to every license type, and it is skipped when the
         * field is missing or blank.
         */
        if (!tokenMb.isNullOrBlank() && !tokenMb.equals(expected.motherboardUuid, ignoreCase = true)) {
            return Result(false, Reason.MOTHERBOARD_UUID_MISMATCH, payload)
        }

        return Result(true, Reason.VALID, payload)
    }

    private fun parsePayload(payloadB64: String): Payload? {
        val decoded = runCatching { urlDecoder.decode(payloadB64) }.getOrNull() ?: return null
        val raw = decoded.toString(Charsets.UTF_8)
        // Valid JSON that is not an object, such as an array, yields null and so INVALID_PAYLOAD.
        val obj = runCatching { json.parseToJsonElement(raw) as? JsonObject }.getOrNull() ?: return null

        return Payload(
            iss = obj["iss"]?.jsonPrimitive?.contentOrNull,
            sub = obj["sub"]?.jsonPrimitive?.contentOrNull,
            mac = obj["mac"]?.jsonPrimitive?.contentOrNull,
            motherboardUuid = obj["motherboard_uuid"]?.jsonPrimitive?.contentOrNull,
            licenseType = obj["license_type"]?.jsonPrimitive?.contentOrNull,
            appType = obj["app_type"]?.jsonPrimitive?.contentOrNull,
            permissions = (obj["permissions"] as? JsonArray)
                ?.mapNotNull { it.jsonPrimitive.contentOrNull }
                .orEmpty(),
            jti = obj["jti"]?.jsonPrimitive?.contentOrNull,
            iat = obj["iat"]?.jsonPrimitive?.longOrNull,
            exp = obj["exp"]?.jsonPrimitive?.longOrNull,
            licenseExpiry = obj["license_expiry"]?.jsonPrimitive?.longOrNull,
            bannerMessage = obj["banner_message"]?.jsonPrimitive?.contentOrNull,
            bannerShowTime = obj["banner_show_time"]?.jsonPrimitive?.intOrNull,
        )
    }

    private fun parsePublicKey(pem: String): PublicKey? {
        // The BEGIN and END lines and all whitespace are removed, so both wrapped and single-line
        // key bodies decode.
        val content = pem.lineSequence()
            .filterNot { it.startsWith("-----BEGIN") || it.startsWith("-----END") }
            .joinToString("")
            .replace("\\s".toRegex(), "")

        val der = runCatching { Base64.getDecoder().decode(content) }.getOrNull() ?: return null
        return runCatching {
            // Expects an X.509 SubjectPublicKeyInfo body; any other encoding makes this return
            // null.
            val spec = X509EncodedKeySpec(der)
            KeyFactory.getInstance("RSA").generatePublic(spec)
        }.getOrNull()
    }
}

/*
 * Turns app settings into backup bytes and back again. encode normalizes the settings, wraps them
 * in an envelope with format, version and an export timestamp, writes JSON and gzips it;
 * encodeEncrypted then seals those gzip bytes with AES-GCM behind the "OMBK1" prefix. decode runs
 * the same path in reverse: it detects the prefix, decrypts with a password-derived key, gunzips,
 * checks format and version, repairs map fields stored as arrays, then decodes and normalizes.
 * encodeRawJson and openEnvelopeJson do the container work but leave the JSON text untouched, and
 * decryptClientWrapped opens the same container with a raw hex key.
 */
package com.ralrelor.tv.core.backup

import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.AppSettingsJson
import com.ralrelor.tv.core.settings.SettingsNormalizer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Settings backup codec (OMBK1 encrypted container, envelope version 1). */
object SettingsBackupCodec {
    /**
     * decode accepts only this version, while openEnvelopeJson also admits 2.
     */
    const val VERSION = 1
    const val FORMAT = "omni-mate-settings-backup"
    /**
     * Encrypted output starts with these five ASCII bytes, while plain output is just the gzip
     * stream, so isEncryptedBlob can tell the two apart.
     */
    private val MAGIC = "OMBK1".toByteArray(Charsets.US_ASCII)
    private const val IV_LEN = 12
    /**
     * The tag length is given in bytes here and in bits to GCMParameterSpec (16 * 8 = 128).
     */
    private const val TAG_LEN = 16

    /**
     * Format and version default to the constants, so encode always writes them; decode checks
     * both on the raw JSON before this class is decoded.
     */
    @Serializable
    data class BackupEnvelope(
        val format: String = FORMAT,
        val version: Int = VERSION,
        val exportedAt: String,
        val settings: AppSettings,
    )

    fun encode(settings: AppSettings): ByteArray {
        /**
         * Normalizing before writing keeps stored settings in the same form that decode returns.
         */
        val envelope = BackupEnvelope(
            exportedAt = Instant.now().toString(),
            settings = SettingsNormalizer.normalize(settings),
        )
        val json = AppSettingsJson.json.encodeToString(BackupEnvelope.serializer(), envelope)
        return gzip(json.toByteArray(Charsets.UTF_8))
    }

    fun encodeEncrypted(settings: AppSettings, password: String): ByteArray =
        encryptWithPassword(encode(settings), password)

    fun decode(bytes: ByteArray, password: String? = null): AppSettings {
        val payload = if (isEncryptedBlob(bytes)) {
            // A null or blank password on an encrypted blob raises BackupPasswordRequiredException
            // before any decryption is tried.
            val pw = password?.takeIf { it.isNotBlank() } ?: throw BackupPasswordRequiredException()
            decryptWithPassword(bytes, pw)
        } else {
            bytes
        }
        val json = gunzip(payload)
        val root = AppSettingsJson.json.parseToJsonElement(json) as? JsonObject
            ?: throw IllegalArgumentException("Invalid backup JSON")
        val format = root["format"]?.jsonPrimitive?.content
        if (format != FORMAT) throw IllegalArgumentException("Unrecognized backup format")
        // Because the primitive's text is parsed, both 1 and "1" pass, and a missing or
        // non-numeric version becomes null and is rejected.
        val version = root["version"]?.jsonPrimitive?.content?.toIntOrNull()
        if (version != VERSION) throw IllegalArgumentException("Unsupported backup version")
        // Runs before typed decoding, because an array under a map key would fail the map
        // serializer.
        val repaired = repairPhpEmptyMaps(root)
        val envelope = AppSettingsJson.json.decodeFromJsonElement(BackupEnvelope.serializer(), repaired)
        // Normalized again because imported bytes may not have come from encode.
        return SettingsNormalizer.normalize(envelope.settings)
    }

    /**
     * The JSON is not checked. A null or blank password yields plain gzip; any other password
     * yields the encrypted container.
     */
    fun encodeRawJson(json: String, password: String? = null): ByteArray {
        val gz = gzip(json.toByteArray(Charsets.UTF_8))
        return if (password.isNullOrBlank()) gz else encryptWithPassword(gz, password)
    }

    fun openEnvelopeJson(bytes: ByteArray, password: String? = null): String {
        val payload = if (isEncryptedBlob(bytes)) {
            val pw = password?.takeIf { it.isNotBlank() } ?: throw BackupPasswordRequiredException()
            decryptWithPassword(bytes, pw)
        } else {
            bytes
        }
        val json = gunzip(payload)
        val root = AppSettingsJson.json.parseToJsonElement(json) as? JsonObject
            ?: throw IllegalArgumentException("Invalid backup JSON")
        if (root["format"]?.jsonPrimitive?.content != FORMAT) {
            throw IllegalArgumentException("Unrecognized backup format")
        }
        val version = root["version"]?.jsonPrimitive?.content?.toIntOrNull()
        if (version != VERSION && version != 2) {
            throw IllegalArgumentException("Unsupported backup version")
        }
        // Returns the decompressed text exactly as stored, with no array-to-map repair.
        return json
    }

    /**
     * Settings keys that are decoded as maps.
     */
    private val mapKeys = setOf(
        "playlistServerInfo",
        "epgSourceLastUpdated",
        "epgChannelIdOverrides",
        "epgChannelTimezoneOffsets",
        "epgCategoryTimezoneOffsets",
    )

    /** Replaces empty JSON arrays with empty objects for keys that must decode as maps. */
    private fun repairPhpEmptyMaps(envelope: JsonObject): JsonObject {
        val settingsEl = envelope["settings"] as? JsonObject ?: return envelope
        // Tracks whether any value was replaced, so an unchanged envelope is returned as is.
        var dirty = false
        val fixed = buildJsonObject {
            for ((k, v) in settingsEl) {
                // Any array becomes an empty object, whatever its contents, e.g.
                // "epgChannelIdOverrides": [] becomes {}.
                if (k in mapKeys && v is JsonArray) {
                    dirty = true
                    put(k, JsonObject(emptyMap()))
                } else {
                    put(k, v)
                }
            }
        }
        if (!dirty) return envelope
        // Rebuilds the envelope keeping the other top-level keys in order and swapping only
        // "settings".
        return buildJsonObject {
            for ((k, v) in envelope) {
                if (k == "settings") put(k, fixed) else put(k, v)
            }
        }
    }

    /**
     * Buffers shorter than five bytes never count as encrypted.
     */
    fun isEncryptedBlob(buf: ByteArray): Boolean =
        buf.size >= MAGIC.size && buf.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)

    /**
     * Hex form of the same 32 bytes used as the AES key, giving 64 lowercase characters.
     */
    fun passwordHash(password: String): String =
        sha256PasswordBytes(password).joinToString("") { "%02x".format(it) }

    fun encryptWithPassword(gzipPlain: ByteArray, password: String): ByteArray {
        val key = sha256PasswordBytes(password)
        // A fresh random IV on each call makes two encryptions of the same input with the same
        // password differ.
        val iv = ByteArray(IV_LEN).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_LEN * 8, iv))
        val sealed = cipher.doFinal(gzipPlain)
        // The cipher returns the ciphertext followed by the 16-byte tag, and the split lets the
        // container store the tag first.
        val ct = sealed.copyOfRange(0, sealed.size - TAG_LEN)
        val tag = sealed.copyOfRange(sealed.size - TAG_LEN, sealed.size)
        // Layout is 5 magic + 12 IV + 16 tag + ciphertext, so 100 gzip bytes become 133.
        return MAGIC + iv + tag + ct
    }

    fun decryptWithPassword(encrypted: ByteArray, password: String): ByteArray {
        if (!isEncryptedBlob(encrypted)) throw IllegalArgumentException("Not an encrypted backup payload.")
        // The header alone is 33 bytes, so at least one ciphertext byte must follow.
        if (encrypted.size <= MAGIC.size + IV_LEN + TAG_LEN) {
            throw IllegalArgumentException("Encrypted backup truncated.")
        }
        val key = sha256PasswordBytes(password)
        val iv = encrypted.copyOfRange(MAGIC.size, MAGIC.size + IV_LEN)
        val tag = encrypted.copyOfRange(MAGIC.size + IV_LEN, MAGIC.size + IV_LEN + TAG_LEN)
        val ct = encrypted.copyOfRange(MAGIC.size + IV_LEN + TAG_LEN, encrypted.size)
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_LEN * 8, iv))
            // The tag is put back after the ciphertext, as the cipher expects; a wrong key or
            // altered bytes fail tag verification here.
            cipher.doFinal(ct + tag)
        } catch (_: Exception) {
            // Every failure in the block, including altered data, is reported as a wrong password.
            throw BackupWrongPasswordException()
        }
    }

    private fun sha256PasswordBytes(password: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(password.toByteArray(Charsets.UTF_8))

    /** Decrypts an OMBK1 payload with a raw AES-GCM key given as hex. */
    fun decryptClientWrapped(bytes: ByteArray, keyHex: String): ByteArray {
        if (!isEncryptedBlob(bytes)) throw IllegalArgumentException("Backup is not client encrypted")
        // Two hex digits make one byte, so 64 hex characters give a 32-byte AES-256 key; non-hex
        // characters throw from toInt.
        val key = keyHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        if (key.size != 32) throw IllegalArgumentException("Invalid client backup key")
        if (bytes.size <= MAGIC.size + IV_LEN + TAG_LEN) {
            throw IllegalArgumentException("Client-encrypted backup is truncated")
        }
        val iv = bytes.copyOfRange(MAGIC.size, MAGIC.size + IV_LEN)
        val tag = bytes.copyOfRange(MAGIC.size + IV_LEN, MAGIC.size + IV_LEN + TAG_LEN)
        val ct = bytes.copyOfRange(MAGIC.size + IV_LEN + TAG_LEN, bytes.size)
        val sealed = ct + tag
        // Same tag reordering as decryptWithPassword, but with the given key instead of a password
        // hash.
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_LEN * 8, iv))
            cipher.doFinal(sealed)
        } catch (_: Exception) {
            throw IllegalArgumentException("Cloud backup was not encrypted for this Android client")
        }
    }

    private fun gzip(input: ByteArray): ByteArray =
        ByteArrayOutputStream().use { out ->
            GZIPOutputStream(out).use { it.write(input) }
            out.toByteArray()
        }

    private fun gunzip(input: ByteArray): String =
        GZIPInputStream(ByteArrayInputStream(input)).use { it.readBytes().toString(Charsets.UTF_8) }
}

/*
 * Holds a signed pass record, builds the pipe-joined text it is signed over, writes it as
 * snake_case JSON and reads that JSON back. parse(String) wraps parse(JSONObject) and turns any
 * JSON exception into null. Both the message and the JSON lowercase the payload hash, so a pass
 * written and re-parsed produces the same message bytes.
 */
package com.alsafen.desktoppass

import java.security.MessageDigest
import java.util.Locale

import org.json.JSONObject

/**
 * Signed entitlement pass, verified with the signer's public key.
 *
 * Canonical signed message (UTF-8):
 *   v1|<phone_device_id>|<pro_until_ms>|<pass_until_ms>|<issued_at_ms>|<payload_sha256>
 * - payload_sha256 is lowercased in the message.
 * - Signature is raw 64-byte Ed25519 over the UTF-8 message, Base64.
 */
data class DesktopPass(
    val version: Int = FORMAT_VERSION,
    val phoneDeviceId: String,
    val proUntilMs: Long,
    val passUntilMs: Long,
    val issuedAtMs: Long,
    val payloadSha256: String, // hex SHA-256 of the payload
    val sigBase64: String,
) {
    /**
     * Delegates to the companion builder so signing and checking code share one string format; the
     * prefix is always the literal "v1", whatever [version] holds.
     */
    fun canonicalMessage(): String = canonicalMessage(
        phoneDeviceId, proUntilMs, passUntilMs, issuedAtMs, payloadSha256
    )

    fun toJsonObject(): JSONObject =
        JSONObject()
            .put("v", version)
            .put("phone_device_id", phoneDeviceId)
            .put("pro_until_ms", proUntilMs)
            .put("pass_until_ms", passUntilMs)
            .put("issued_at_ms", issuedAtMs)
            .put("payload_sha256", payloadSha256.lowercase())
            .put("sig", sigBase64)

    /**
     * Key order in the output is up to JSONObject, so this text is not what gets signed.
     */
    fun toJsonString(): String = toJsonObject().toString()

    companion object {
        const val FORMAT_VERSION = 1
        const val ZIP_ENTRY_NAME = "desktop_pass.json"

        fun canonicalMessage(
            phoneDeviceId: String,
            proUntilMs: Long,
            passUntilMs: Long,
            issuedAtMs: Long,
            payloadSha256: String,
        ): String =
            "v1|$phoneDeviceId|$proUntilMs|$passUntilMs|$issuedAtMs|${payloadSha256.lowercase()}"

        fun sha256HexUtf8(text: String): String = sha256Hex(text.toByteArray(Charsets.UTF_8))

        fun sha256Hex(bytes: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            // Each byte becomes two lowercase hex digits, e.g. 10 gives "0a" and -1 gives "ff", so
            // a 32-byte digest yields the 64 characters that parse requires.
            return digest.joinToString("") { "%02x".format(it) }
        }

        /** Parse a desktop_pass.json string; null if it is not a valid v1 pass. */
        fun parse(json: String): DesktopPass? = runCatching { parse(JSONObject(json)) }.getOrNull()

        fun parse(obj: JSONObject): DesktopPass? {
            // A missing "v" reads as 0 and is rejected.
            if (obj.optInt("v", 0) != FORMAT_VERSION) return null
            val device = obj.optString("phone_device_id").trim()
            val sig = obj.optString("sig").trim()
            // Lowercased so that canonicalMessage matches no matter how the hash was cased in the
            // JSON.
            val payload = obj.optString("payload_sha256").trim().lowercase()
            // Only the length of the hash is checked, not whether it is hex. Missing time fields
            // default to 0 and are still accepted here.
            if (device.isEmpty() || sig.isEmpty() || payload.length != 64) return null
            return DesktopPass(
                version = FORMAT_VERSION,
                phoneDeviceId = device,
                proUntilMs = obj.optLong("pro_until_ms", 0L),
                passUntilMs = obj.optLong("pass_until_ms", 0L),
                issuedAtMs = obj.optLong("issued_at_ms", 0L),
                payloadSha256 = payload,
                sigBase64 = sig,
            )
        }
    }
}

/*
 * Checks the pass model and its Ed25519 helper together: the class's random seed signs the
 * canonical message built from a pass's fields, passes go through JSON and back, and parse, sign
 * and verify are fed malformed input.
 */
package com.alsafen.desktoppass

import java.util.Base64
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DesktopPassTest {
    private val seed = Ed25519.generateSeedB64()
    private val message = "message".toByteArray(Charsets.UTF_8)

    @Test
    fun generatedKeySignsAndVerifies() {
        val publicKey = Ed25519.publicKeyFromSecretSeedB64(seed)
        assertTrue(Ed25519.verify(publicKey, message, Ed25519.sign(seed, message)))
    }

    @Test
    fun sha256OfKnownVector() {
        val abc = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"
        // Text and raw-byte hashing must agree; both inputs are the bytes of "abc" and the digest
        // is lowercase hex.
        assertEquals(abc, DesktopPass.sha256HexUtf8("abc"))
        assertEquals(abc, DesktopPass.sha256Hex(byteArrayOf(0x61, 0x62, 0x63)))
    }

    @Test
    fun issuedPassRoundTripsThroughJson() {
        val hash = DesktopPass.sha256HexUtf8("payload")
        val sig = Ed25519.sign(seed, DesktopPass.canonicalMessage("phone", 2, 1, 0, hash).toByteArray(Charsets.UTF_8))
        val pass = DesktopPass(
            phoneDeviceId = "phone", proUntilMs = 2, passUntilMs = 1, issuedAtMs = 0,
            payloadSha256 = hash.uppercase(), sigBase64 = Base64.getEncoder().encodeToString(sig),
        )
        // The hash is built uppercase but written lowercase, so parsing returns the copy with the
        // lowercase hash rather than the original pass.
        assertEquals(hash, pass.toJsonObject().getString("payload_sha256"))
        val read = DesktopPass.parse(pass.toJsonString())
        assertEquals(pass.copy(payloadSha256 = hash), read)
        assertEquals(read, DesktopPass.parse(pass.toJsonObject()))
    }

    @Test
    fun parseRejectsInvalidPasses() {
        val json = DesktopPass(
            phoneDeviceId = "phone", proUntilMs = 2, passUntilMs = 1, issuedAtMs = 0,
            payloadSha256 = "ab".repeat(32), sigBase64 = "c2ln",
        ).toJsonString()
        // Rewrites one key of the valid JSON; org.json drops a key put with null, so the first "v"
        // case means a missing version.
        fun parsedWith(key: String, value: Any?) = DesktopPass.parse(JSONObject(json).put(key, value))
        // Parse accepts a signature never made by sign, so it checks field shape, not the
        // signature itself.
        assertNotNull(DesktopPass.parse(json))
        assertNull(DesktopPass.parse("not json"))
        assertNull(parsedWith("v", null))
        assertNull(parsedWith("v", 2))
        assertNull(parsedWith("phone_device_id", " "))
        assertNull(parsedWith("sig", ""))
        assertNull(parsedWith("payload_sha256", "ab"))
    }

    @Test
    fun sixtyFourByteSecretSignsAsItsSeed() {
        // Seed plus 32 bytes of 7 makes a 64-byte secret; Ed25519 signing is deterministic, so
        // equal output shows the extra bytes are ignored when signing.
        val secretB64 = Base64.getEncoder().encodeToString(Base64.getDecoder().decode(seed) + ByteArray(32) { 7 })
        assertContentEquals(Ed25519.sign(seed, message), Ed25519.sign(secretB64, message))
        assertFailsWith<IllegalArgumentException> { Ed25519.publicKeyFromSecretSeedB64(secretB64) }
    }

    @Test
    fun verifyAnswersFalseForBadInput() {
        val sig = Ed25519.sign(seed, message)
        assertFalse(Ed25519.verify("not base64!", message, sig))
        assertFalse(Ed25519.verify(Base64.getEncoder().encodeToString(ByteArray(31)), message, sig))
        // A 63-byte signature, like the bad keys above, must give false rather than throw.
        assertFalse(Ed25519.verify(Ed25519.publicKeyFromSecretSeedB64(seed), message, sig.copyOf(63)))
    }
}

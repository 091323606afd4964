/*
 * Drives the verifier over one signed pass (issued 500, pass until 1000, pro until 2000) and pins
 * the verdict order: signature before expiry, pro expiry before pass expiry, expiry before
 * payload.
 */
package com.alsafen.desktoppass

import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals

class DesktopPassVerifierTest {
    private val seed = Ed25519.generateSeedB64()
    private val publicKey = Ed25519.publicKeyFromSecretSeedB64(seed)
    private val hash = DesktopPass.sha256HexUtf8("payload")

    private val pass = DesktopPass(
        phoneDeviceId = "phone", proUntilMs = 2000, passUntilMs = 1000, issuedAtMs = 500, payloadSha256 = hash,
        sigBase64 = Base64.getEncoder().encodeToString(
            Ed25519.sign(seed, DesktopPass.canonicalMessage("phone", 2000, 1000, 500, hash).toByteArray(Charsets.UTF_8))
        ),
    )

    /**
     * Defaults give the passing case: the true hash, the signing key and now = 600, inside both
     * windows.
     */
    private fun verify(candidate: DesktopPass?, expected: String? = hash, now: Long = 600, key: String = publicKey) =
        DesktopPassVerifier.verify(candidate, key, expected, now)

    @Test
    fun issuedPassVerifiesOk() {
        val read = DesktopPass.parse(pass.toJsonString())
        assertEquals(DesktopPassVerdict.OK, verify(read))
        assertEquals(DesktopPassVerdict.OK, verify(read, hash.uppercase()))
        // The expected hash is compared case-insensitively, and a null one skips the payload
        // check.
        assertEquals(DesktopPassVerdict.OK, verify(read, null))
    }

    @Test
    fun malformedInput() {
        assertEquals(DesktopPassVerdict.MALFORMED, verify(null))
        // A blank key or a non-Base64 signature is MALFORMED, not BAD_SIGNATURE.
        assertEquals(DesktopPassVerdict.MALFORMED, verify(pass, key = "  "))
        assertEquals(DesktopPassVerdict.MALFORMED, verify(pass.copy(sigBase64 = "%%%")))
    }

    @Test
    fun badSignature() {
        val otherKey = Ed25519.publicKeyFromSecretSeedB64(Ed25519.generateSeedB64())
        assertEquals(DesktopPassVerdict.BAD_SIGNATURE, verify(pass, key = otherKey))
        // Each signed field is covered: changing the device id or pass-until breaks the signature.
        assertEquals(DesktopPassVerdict.BAD_SIGNATURE, verify(pass.copy(phoneDeviceId = "other")))
        assertEquals(DesktopPassVerdict.BAD_SIGNATURE, verify(pass.copy(passUntilMs = 9000)))
        // Signature is checked before expiry.
        assertEquals(DesktopPassVerdict.BAD_SIGNATURE, verify(pass.copy(proUntilMs = 1), now = 5000))
    }

    @Test
    fun expiryOrderAndBoundary() {
        // At 2000 both limits have passed yet pro is reported, and reaching a limit exactly
        // already counts as expired.
        assertEquals(DesktopPassVerdict.EXPIRED_PRO, verify(pass, now = 2000))
        assertEquals(DesktopPassVerdict.EXPIRED_PASS, verify(pass, now = 1000))
        // Expiry is checked before the payload.
        assertEquals(DesktopPassVerdict.EXPIRED_PASS, verify(pass, "00".repeat(32), now = 1500))
    }

    @Test
    fun payloadMismatch() {
        assertEquals(DesktopPassVerdict.PAYLOAD_MISMATCH, verify(pass, DesktopPass.sha256HexUtf8("other")))
    }
}

package com.alsafen.desktoppass

import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals

class DesktopPassVerifierTest {
    private val seed = Ed25519.generateSeedB64()
    private val publicKey = Ed25519.publicKeyFromSecretSeedB64(seed)
    private val hash = DesktopPass.sha256HexUtf8("payload")

    private fun issue(proUntil: Long = 2000, passUntil: Long = 1000): DesktopPass {
        val message = DesktopPass.canonicalMessage("phone", proUntil, passUntil, 500, hash)
        val sig = Base64.getEncoder().encodeToString(Ed25519.sign(seed, message.toByteArray(Charsets.UTF_8)))
        return DesktopPass(
            phoneDeviceId = "phone", proUntilMs = proUntil, passUntilMs = passUntil, issuedAtMs = 500,
            payloadSha256 = hash, sigBase64 = sig,
        )
    }

    private fun verify(pass: DesktopPass?, expected: String? = hash, now: Long = 600, key: String = publicKey) =
        DesktopPassVerifier.verify(pass, key, expected, now)

    @Test
    fun issuedPassVerifiesOk() {
        val read = DesktopPass.parse(issue().toJsonString())
        assertEquals(DesktopPassVerdict.OK, verify(read))
        assertEquals(DesktopPassVerdict.OK, verify(read, hash.uppercase()))
        assertEquals(DesktopPassVerdict.OK, verify(read, null))
    }

    @Test
    fun malformedInput() {
        assertEquals(DesktopPassVerdict.MALFORMED, verify(null))
        assertEquals(DesktopPassVerdict.MALFORMED, verify(issue(), key = "  "))
        assertEquals(DesktopPassVerdict.MALFORMED, verify(issue().copy(sigBase64 = "%%%")))
    }

    @Test
    fun badSignature() {
        val otherKey = Ed25519.publicKeyFromSecretSeedB64(Ed25519.generateSeedB64())
        assertEquals(DesktopPassVerdict.BAD_SIGNATURE, verify(issue(), key = otherKey))
        assertEquals(DesktopPassVerdict.BAD_SIGNATURE, verify(issue().copy(phoneDeviceId = "other")))
        assertEquals(DesktopPassVerdict.BAD_SIGNATURE, verify(issue().copy(passUntilMs = 9000)))
        // Signature is checked before expiry.
        assertEquals(DesktopPassVerdict.BAD_SIGNATURE, verify(issue().copy(proUntilMs = 1), now = 5000))
    }

    @Test
    fun expiryOrderAndBoundary() {
        assertEquals(DesktopPassVerdict.EXPIRED_PRO, verify(issue(), now = 2000))
        assertEquals(DesktopPassVerdict.EXPIRED_PASS, verify(issue(), now = 1000))
        // Expiry is checked before the payload.
        assertEquals(DesktopPassVerdict.EXPIRED_PASS, verify(issue(), "00".repeat(32), now = 1500))
    }

    @Test
    fun payloadMismatch() {
        assertEquals(DesktopPassVerdict.PAYLOAD_MISMATCH, verify(issue(), DesktopPass.sha256HexUtf8("other")))
    }
}

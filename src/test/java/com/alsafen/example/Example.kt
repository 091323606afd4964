/*
 * Runs one issue-then-check cycle end to end: sign the canonical message, wrap it in a pass,
 * serialize and parse it, verify it at two moments, then run a catalog search.
 */
package com.alsafen.example

import com.alsafen.desktoppass.DesktopPass
import com.alsafen.desktoppass.DesktopPassVerifier
import com.alsafen.desktoppass.Ed25519
import com.alsafen.refsearch.ReferenceSearch
import java.util.Base64

/** Example: issue a desktop pass, read and verify it, then search a short catalog. */
fun main() {
    val seed = Ed25519.generateSeedB64()
    val publicKey = Ed25519.publicKeyFromSecretSeedB64(seed)

    val payloadHash = DesktopPass.sha256HexUtf8("settings payload")
    val now = System.currentTimeMillis()
    // The L keeps the arithmetic in Long: 30 days is 2,592,000,000 ms, above Int's maximum.
    val proUntil = now + 30L * 24 * 3600 * 1000
    val passUntil = now + 7L * 24 * 3600 * 1000
    val message = DesktopPass.canonicalMessage("phone-1", proUntil, passUntil, now, payloadHash)
    val signature = Ed25519.sign(seed, message.toByteArray(Charsets.UTF_8))
    val pass = DesktopPass(
        phoneDeviceId = "phone-1",
        proUntilMs = proUntil,
        passUntilMs = passUntil,
        issuedAtMs = now,
        payloadSha256 = payloadHash,
        sigBase64 = Base64.getEncoder().encodeToString(signature),
    )
    val json = pass.toJsonString()
    println(json)

    val read = DesktopPass.parse(json)
    println(DesktopPassVerifier.verify(read, publicKey, payloadHash, now))
    // One millisecond past passUntil while proUntil still lies ahead, so the verifier tests'
    // ordering predicts EXPIRED_PASS here.
    println(DesktopPassVerifier.verify(read, publicKey, payloadHash, passUntil + 1))

    val catalog = listOf("Молочная продукция", "Молочка", "Ёлки", "ул. 1")
    // Word-start matching keeps "Молочка" but not "Молочная продукция".
    println(ReferenceSearch.filter(catalog, "молочка") { it })
}

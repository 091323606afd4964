/*
 * Wraps BouncyCastle Ed25519 with Base64 keys. It can make a random 32-byte seed, derive its
 * Base64 public key, sign with the seed and verify with the public key. verify turns every decode
 * or size failure into false. sign and publicKeyFromSecretSeedB64 throw IllegalArgumentException
 * on wrong lengths.
 */
package com.alsafen.desktoppass

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Ed25519 raw-Base64 helpers (64-byte signatures, Base64 keys).
 */
object Ed25519 {
    /** Verify a raw 64-byte Ed25519 signature over [message] with a Base64 public key. */
    fun verify(publicKeyB64: String, message: ByteArray, signature: ByteArray): Boolean = try {
        val pkBytes = java.util.Base64.getDecoder().decode(publicKeyB64.trim())
        // Keys must be 32 bytes and signatures 64 bytes; other sizes are refused before
        // BouncyCastle sees them.
        if (pkBytes.size != 32 || signature.size != 64) false
        else {
            val pub = Ed25519PublicKeyParameters(pkBytes, 0)
            val verifier = Ed25519Signer()
            verifier.init(false, pub)
            verifier.update(message, 0, message.size)
            verifier.verifySignature(signature)
        }
    } catch (e: Exception) {
        // Malformed Base64 gives the same false as a signature that does not match.
        false
    }

    /** Sign with a raw Base64 32-byte seed or Base64 64-byte secret to produce raw 64-byte Ed25519 signature. */
    fun sign(secretKeyB64: String, message: ByteArray): ByteArray {
        val skBytes = java.util.Base64.getDecoder().decode(secretKeyB64.trim())
        require(skBytes.size == 32 || skBytes.size == 64) { "Ed25519 secret must be 32 or 64 bytes" }
        // For a 64-byte secret only the first 32 bytes are used as the seed; the rest is ignored
        // and never compared with the derived key.
        val seed = if (skBytes.size == 64) skBytes.copyOfRange(0, 32) else skBytes
        val priv = Ed25519PrivateKeyParameters(seed, 0)
        val signer = Ed25519Signer()
        signer.init(true, priv)
        signer.update(message, 0, message.size)
        return signer.generateSignature()
    }

    fun publicKeyFromSecretSeedB64(secretSeedB64: String): String {
        val seed = java.util.Base64.getDecoder().decode(secretSeedB64.trim())
        require(seed.size == 32) { "seed must be 32 bytes" }
        val priv = Ed25519PrivateKeyParameters(seed, 0)
        return java.util.Base64.getEncoder().encodeToString(priv.generatePublicKey().encoded)
    }

    fun generateSeedB64(): String {
        val seed = ByteArray(32)
        // The seed comes from SecureRandom, then is Base64-encoded into 44 characters.
        java.security.SecureRandom().nextBytes(seed)
        return java.util.Base64.getEncoder().encodeToString(seed)
    }
}

package com.alsafen.desktoppass

/**
 * verify checks signature, then pro expiry, then pass expiry, then payload, and reports only the
 * first failure.
 */
enum class DesktopPassVerdict {
    /** Signature valid, not expired, and (if checked) payload hash matches. */
    OK,
    /** Bad Ed25519 signature. */
    BAD_SIGNATURE,
    /** Signed pass_until_ms is not in the future. */
    EXPIRED_PASS,
    /** Signed pro_until_ms is not in the future. */
    EXPIRED_PRO,
    /** Payload hash does not match the expected hash. */
    PAYLOAD_MISMATCH,
    /** Missing pass, empty public key, or undecodable signature. */
    MALFORMED,
}

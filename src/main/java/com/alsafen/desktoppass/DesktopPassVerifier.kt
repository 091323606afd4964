package com.alsafen.desktoppass

object DesktopPassVerifier {
    /**
     * Verify a desktop pass against the given public key.
     *
     * @param expectedPayloadSha256 hex sha256 of the payload; null skips that check.
     * @param nowMs query-time clock used only for expiry (never for signature verification).
     */
    fun verify(
        pass: DesktopPass?,
        publicKeyB64: String,
        expectedPayloadSha256: String? = null,
        nowMs: Long = System.currentTimeMillis(),
    ): DesktopPassVerdict {
        if (pass == null) return DesktopPassVerdict.MALFORMED
        val pk = publicKeyB64.trim()
        if (pk.isEmpty()) return DesktopPassVerdict.MALFORMED

        // Undecodable Base64 counts as MALFORMED, not BAD_SIGNATURE.
        val sig = try {
            java.util.Base64.getDecoder().decode(pass.sigBase64)
        } catch (e: Exception) {
            return DesktopPassVerdict.MALFORMED
        }
        val message = pass.canonicalMessage().toByteArray(Charsets.UTF_8)
        // The signature is checked first, so expiry verdicts only ever rest on signed values.
        if (!Ed25519.verify(pk, message, sig)) return DesktopPassVerdict.BAD_SIGNATURE

        // A value equal to nowMs counts as expired. When both have lapsed, EXPIRED_PRO is
        // returned.
        if (pass.proUntilMs <= nowMs) return DesktopPassVerdict.EXPIRED_PRO
        if (pass.passUntilMs <= nowMs) return DesktopPassVerdict.EXPIRED_PASS

        // Compared ignoring case, so upper-case hex still matches.
        if (expectedPayloadSha256 != null &&
            !expectedPayloadSha256.equals(pass.payloadSha256, ignoreCase = true)
        ) return DesktopPassVerdict.PAYLOAD_MISMATCH

        return DesktopPassVerdict.OK
    }
}

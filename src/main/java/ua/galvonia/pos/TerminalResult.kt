/*
 * Carries a success flag, an optional error and the payment details as one immutable value.
 */
package ua.galvonia.pos

/**
 * Only success is required; every other field defaults to null, false, zero or empty text, so a
 * failure needs just success and error.
 */
data class TerminalResult(
    val success: Boolean,
    val error: String? = null,
    val noResponse: Boolean = false,
    val amount: Double = 0.0,
    val cardMask: String = "",
    val paymentSystem: String = "",
    val bankName: String = "",
    val authCode: String = "",
    val rrn: String = "",
    val terminalId: String = "",
    val merchantId: String = "",
    val receiptText: String = ""
)

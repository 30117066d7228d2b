package ua.galvonia.pos

/** Outcome of a single scale read: a weight in kg, or a human-readable error. */
data class ScaleReading(val weightKg: Double?, val error: String?)

/*
 * Declaration order WARNING, ERROR, HIDDEN is the order used when comparing diagnostics.
 */
package diagnostics

enum class Severity {
    WARNING,
    ERROR,
    HIDDEN
}

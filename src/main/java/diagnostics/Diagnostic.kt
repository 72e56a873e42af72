package diagnostics

abstract class Diagnostic() : Comparable<Diagnostic> {
    abstract val severity: Severity
    abstract val isActive: Boolean

    override fun compareTo(other: Diagnostic): Int {
        return this.severity.compareTo(other.severity).let {
            // With equal severity, an inactive diagnostic sorts after an active one, in both directions.
            if (it == 0 && !this.isActive && other.isActive) {
                1
            } else if (it == 0 && this.isActive && !other.isActive) {
                -1
            } else {
                it
            }
        }
    }
}

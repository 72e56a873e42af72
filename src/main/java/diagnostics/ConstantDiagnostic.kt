/*
 * A diagnostic whose isActive is fixed to true for every subclass.
 */
package diagnostics

abstract class ConstantDiagnostic : Diagnostic() {
    override val isActive: Boolean
        get() = true
}

/*
 * A Gson TypeToken that captures the ConstantDiagnostic type for reflective use.
 */
package diagnostics

import com.google.gson.reflect.TypeToken

val constantDiagnosticToken: TypeToken<ConstantDiagnostic> = object : TypeToken<ConstantDiagnostic>() {}

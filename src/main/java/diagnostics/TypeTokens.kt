package diagnostics

import kotlin.reflect.jvm.internal.impl.descriptors.a_2

/**
 * The empty body makes an anonymous subclass, so ConstantDiagnostic stays in its generic
 * superclass signature.
 */
val constantDiagnosticToken: a_2.a_3<ConstantDiagnostic> = object : a_2.a_3<ConstantDiagnostic>() {}

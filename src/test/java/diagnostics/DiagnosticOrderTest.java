package diagnostics;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class DiagnosticOrderTest {
    private static Diagnostic diagnostic(Severity severity, boolean active) {
        return new Diagnostic() {
            @Override
            public Severity getSeverity() {
                return severity;
            }

            @Override
            public boolean isActive() {
                return active;
            }

            @Override
            public String toString() {
                return severity + (active ? "+" : "-");
            }
        };
    }

    private static Diagnostic constant(Severity severity) {
        return new ConstantDiagnostic() {
            @Override
            public Severity getSeverity() {
                return severity;
            }

            @Override
            public String toString() {
                return severity + "+";
            }
        };
    }

    @Test
    public void sortsBySeverityThenActiveFirst() {
        List<Diagnostic> list = new ArrayList<>(Arrays.asList(
                diagnostic(Severity.HIDDEN, true), diagnostic(Severity.ERROR, false),
                diagnostic(Severity.WARNING, false), constant(Severity.ERROR),
                diagnostic(Severity.WARNING, true)));
        Collections.sort(list);
        assertEquals("[WARNING+, WARNING-, ERROR+, ERROR-, HIDDEN+]", list.toString());
    }

    @Test
    public void tieBreakIsAntisymmetric() {
        Diagnostic inactive = diagnostic(Severity.ERROR, false);
        Diagnostic active = constant(Severity.ERROR);
        assertEquals(1, inactive.compareTo(active));
        assertEquals(-1, active.compareTo(inactive));
        assertEquals(0, active.compareTo(diagnostic(Severity.ERROR, true)));
    }

    @Test
    public void typeTokenKeepsTheDiagnosticType() {
        assertEquals(ConstantDiagnostic.class, TypeTokensKt.getConstantDiagnosticToken().getRawType());
    }
}

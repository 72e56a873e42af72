/*
 * Checks motion helpers against hand-worked numbers: a two-point linear spline feeds MotionOffset,
 * whose computed offsets are compared with expected coordinates, and a WaveFunction built from
 * out-of-order points is checked for normalization, interpolation, integration and derivative.
 */
package motion.curve;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.constraintlayout.motion.utils.CurveFit;
import androidx.constraintlayout.motion.widget.SplineSet;

import org.junit.Test;

public class MotionCurveTest {
    /**
     * Builds a spline that goes linearly from the first value at position 0 to the second at
     * position 100; its property setter does nothing because only its values are read.
     */
    private static SplineSet line(float from, float to) {
        SplineSet set = new SplineSet() {
            @Override
            public void setProperty(View view, float t) {
            }
        };
        set.setPoint(0, from);
        set.setPoint(100, to);
        set.setup(CurveFit.LINEAR);
        return set;
    }

    @Test
    public void offsetFollowsTheCurveSlopes() {
        MotionOffset offset = new MotionOffset();
        offset.setRadiusFromKeys(line(0, 10), null, 0.5f);
        offset.setOffsetFromKeys(null, line(0, 4), 0.5f);
        float[] point = {1, 2};
        // With a radius curve from 0 to 10 and an offset curve from 0 to 4, the point moves by 5
        // in x and 4 in y.
        offset.computeOffset(0.75f, 0.5f, 100, 100, point);
        assertArrayEquals(new float[] {1 + 5, 2 + 4}, point, 1e-4f);

        // A rotation curve that stays at zero, followed by reset, must leave the point where it
        // started.
        offset.setRotationWithPivot(line(0, 0), 0.5f);
        offset.reset();
        point = new float[] {1, 2};
        offset.computeOffset(0.75f, 0.5f, 100, 100, point);
        assertArrayEquals(new float[] {1, 2}, point, 1e-4f);
    }

    @Test
    public void waveKeepsPointsInsertedOutOfOrder() {
        WaveFunction wave = new WaveFunction();
        wave.addPoint(1, 3);
        wave.addPoint(0, 1);
        wave.normalize();
        // normalized so that the area under 1..3 (2) equals the sum (4): values 2 and 6
        assertEquals(3.0, wave.interpolate(0.25), 1e-9);
        // The area from 0 to 0.5 is 2 × 0.5 + 4 × 0.5² / 2 = 1 + 0.5 = 1.5.
        assertEquals(1.5, wave.integrate(0.5), 1e-9);
        wave.setType(5);
        assertEquals(-1.0, wave.getDerivative(0.5), 1e-9);
    }
}

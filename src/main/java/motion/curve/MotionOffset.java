/*
 * Moves a point inside a width × height area using offset, radius and rotation terms driven by
 * curves at a given progress. The setters sample androidx curves at progress p and store their
 * slopes, except rotationPivot, which stores the curve value. computeOffset then applies all
 * stored terms to pointPos in place. A null curve leaves its field unchanged, so earlier values
 * persist until reset.
 */
package motion.curve;

import androidx.constraintlayout.motion.widget.KeyCycleOscillator;
import androidx.constraintlayout.motion.widget.SplineSet;

public class MotionOffset {
    float radiusX;
    float radiusY;
    float offsetX;
    float offsetY;
    float rotation;
    float rotationPivot;

    /**
     * p and h in 0..1 are mapped to -1..1. Example: pivot 0, rotation 90, p 1, h 0.5 and width 100
     * add only offsetX + radiusX to x, while y gains offsetY plus pi/2 * 100 ≈ 157.1.
     */
    public void computeOffset(float p, float h, int width, int height, float[] pointPos) {
        float px = pointPos[0];
        float py = pointPos[1];
        float px12 = (p - 0.5f) * 2.0f;
        float py12 = (h - 0.5f) * 2.0f;
        float translation_x = px + this.offsetX;
        float translation_y = py + this.offsetY;
        translation_x = translation_x + this.radiusX * px12;
        translation_y = translation_y + this.radiusY * py12;
        float pivotRad = (float) Math.toRadians(this.rotationPivot);
        float rot = (float) Math.toRadians(this.rotation);
        // Size-scaled position rotated about the pivot angle, weighted by the rotation
        double rotatedX = -width * px12 * Math.sin(pivotRad);
        double scaledY = height * py12;
        float px3 = translation_x + (float) (rotatedX - Math.cos(pivotRad) * scaledY) * rot;
        float py3 = translation_y + rot * (float) (width * px12 * Math.cos(pivotRad) - scaledY * Math.sin(pivotRad));
        pointPos[0] = px3;
        pointPos[1] = py3;
    }

    /**
     * rotationPivot is not cleared here.
     */
    public void reset() {
        this.rotation = 0.0f;
        this.offsetY = 0.0f;
        this.offsetX = 0.0f;
        this.radiusY = 0.0f;
        this.radiusX = 0.0f;
    }

    public void setRotation(KeyCycleOscillator rotationCurve, float p) {
        if (rotationCurve != null) {
            this.rotation = rotationCurve.getSlope(p);
        }
    }

    public void setRotationWithPivot(SplineSet rotationCurve, float p) {
        if (rotationCurve != null) {
            this.rotation = rotationCurve.getSlope(p);
            // The pivot takes the curve's value, not its slope.
            this.rotationPivot = rotationCurve.get(p);
        }
    }

    public void setRadius(KeyCycleOscillator xCurve, KeyCycleOscillator yCurve, float p) {
        if (xCurve != null || yCurve != null) {
            if (xCurve != null) {
                this.radiusX = xCurve.getSlope(p);
            }
            if (yCurve != null) {
                this.radiusY = yCurve.getSlope(p);
            }
        }
    }

    public void setRadiusFromKeys(SplineSet xCurve, SplineSet yCurve, float p) {
        if (xCurve != null) {
            this.radiusX = xCurve.getSlope(p);
        }
        if (yCurve != null) {
            this.radiusY = yCurve.getSlope(p);
        }
    }

    public void setOffset(KeyCycleOscillator xCurve, KeyCycleOscillator yCurve, float p) {
        if (xCurve != null) {
            this.offsetX = xCurve.getSlope(p);
        }
        if (yCurve != null) {
            this.offsetY = yCurve.getSlope(p);
        }
    }

    public void setOffsetFromKeys(SplineSet xCurve, SplineSet yCurve, float p) {
        if (xCurve != null) {
            this.offsetX = xCurve.getSlope(p);
        }
        if (yCurve != null) {
            this.offsetY = yCurve.getSlope(p);
        }
    }
}

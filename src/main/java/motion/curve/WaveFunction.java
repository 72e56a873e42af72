/*
 * Builds a piecewise-linear rate curve from (position, value) points and turns it into periodic
 * waveforms. addPoint keeps the points sorted, and normalize rescales the values and fills the
 * running integral that integrate reads as the phase at x. normalize must run after the last
 * addPoint, because addPoint replaces integral with zeros. getDerivative maps the phase to a
 * waveform chosen by type, and getValue returns a rate of change with respect to x.
 */
package motion.curve;

import java.util.Arrays;

public class WaveFunction {
    float[] period = {};
    double[] position = {};
    double TWO_PI = 3.141592653589793d * 2.0d;
    double[] integral;
    private boolean valid = false;
    int type;

    /**
     * Inserts at the binarySearch insertion point; e.g. positions {0, 1} plus 0.5 give index 1 and
     * {0, 0.5, 1}. An equal position is inserted before the existing one, so duplicates are kept.
     */
    public void addPoint(double argposition, float value) {
        int regionPosition = period.length + 1;

        int i = Arrays.binarySearch(position, argposition);
        if (i < 0) {
            i = -i - 1;
        }
        this.position = Arrays.copyOf(this.position, regionPosition);
        this.period = Arrays.copyOf(this.period, regionPosition);
        this.integral = new double[regionPosition];
        // After the arrays grow, the tail shifts one slot right to open slot i.
        System.arraycopy(this.position, i, this.position, i + 1, regionPosition - i - 1);
        System.arraycopy(this.period, i, this.period, i + 1, regionPosition - i - 1);
        this.position[i] = argposition;
        this.period[i] = value;
        valid = false;
    }

    /**
     * Interpolates linearly between the neighbours of x, which is clamped strictly inside 0..1 so
     * an end point is never matched; e.g. points (0, 1) and (1, 3) give 2 at x = 0.5.
     */
    double interpolate(double argposition) {
        double pos = 0.0;
        if (argposition <= 0.0d) {
            argposition = 1.0E-5d;
        } else if (argposition >= 1.0d) {
            argposition = 0.999999d;
        }
        int index = Arrays.binarySearch(this.position, argposition);
        if (index > 0) {
            pos = 0.0d;
        } else if (index != 0) {
            int p1 = -index - 1;
            float t2 = this.period[p1];
            float t1 = this.period[p1 - 1];
            double p2 = this.position[p1];
            double p22 = this.position[p1 - 1];
            double v = (t2 - t1) / (p2 - p22);
            double y = t1 - (v * p22);
            pos = y + (argposition * v);
        }
        return pos;
    }

    /**
     * Area under the segments from 0 to x: the stored integral up to the left neighbour plus the
     * exact area of y + v·t over the remainder. E.g. after normalize turns {1, 3} at {0, 1} into
     * {2, 6}, x = 0.5 gives 2·0.5 + 0.25·4/2 = 1.5.
     */
    double integrate(double argposition) {
        if (argposition < 0.0d) {
            argposition = 0.0d;
        } else if (argposition > 1.0d) {
            argposition = 1.0d;
        }
        int index = Arrays.binarySearch(this.position, argposition);
        double pos = 0.0;
        if (index > 0) {
            pos = 1.0d;
        } else if (index != 0) {
            int p1 = -index - 1;
            float t2 = this.period[p1];
            float t1 = this.period[p1 - 1];
            double p2 = this.position[p1];
            double p22 = this.position[p1 - 1];
            double v = (t2 - t1) / (p2 - p22);
            double y = t1 - (v * p22);
            double pos2 = this.integral[p1 - 1] + (y * (argposition - p22)) + (((argposition * argposition) - (p22 * p22)) * v * 0.5d);
            pos = pos2;
        }
        return pos;
    }

    /**
     * For types 1 to 5 and the default, the result is the x-derivative of the matching
     * getDerivative shape by the chain rule, scaled by interpolate(x); the square wave (type 1) is
     * flat between its jumps, so it gives 0.
     */
    public double getValue(double x) {
        int i = this.type;
        if (i == 1) {
            return 0.0d;
        } else if (i == 2) {
            double pos4 = interpolate(x) * 4.0d;
            double pos5 = integrate(x);
            return pos4 * Math.signum((((pos5 * 4.0d) + 3.0d) % 4.0d) - 2.0d);
        } else if (i == 3) {
            return interpolate(x) * 2.0d;
        } else {
            if (i == 4) {
                return (-interpolate(x)) * 2.0d;
            }
            if (i == 5) {
                return (-this.TWO_PI * interpolate(x)) * Math.sin(this.TWO_PI * integrate(x));
            }
            if (i == 6) {
                double pos6 = interpolate(x) * 4.0d;
                return pos6 * ((((integrate(x) * 4.0d) + 2.0d) % 4.0d) - 2.0d);
            }
            return this.TWO_PI * interpolate(x) * Math.cos(this.TWO_PI * integrate(x));
        }
    }

    /**
     * Maps the phase integrate(x) to one cycle per unit: 1 is a square wave, 2 a triangle, 3 a
     * rising and 4 a falling sawtooth, 5 a cosine, 6 one minus a squared triangle, and any other
     * type a sine.
     */
    public double getDerivative(double x) {
        int i = this.type;
        if (i == 1) {
            double pos = integrate(x);
            return Math.signum(0.5d - (pos % 1.0d));
        } else if (i == 2) {
            double pos2 = integrate(x) * 4.0d;
            double pos3 = (pos2 + 1.0d) % 4.0d;
            return 1.0d - Math.abs((pos3 % 4.0d) - 2.0d);
        } else if (i == 3) {
            double pos4 = integrate(x) * 2.0d;
            return ((pos4 + 1.0d) % 2.0d) - 1.0d;
        } else if (i == 4) {
            double pos5 = integrate(x) * 2.0d;
            return 1.0d - ((pos5 + 1.0d) % 2.0d);
        } else if (i == 5) {
            return Math.cos(this.TWO_PI * integrate(x));
        } else if (i == 6) {
            double pos6 = 1.0d - Math.abs(((integrate(x) * 4.0d) % 4.0d) - 2.0d);
            return 1.0d - (pos6 * pos6);
        } else {
            return Math.sin(this.TWO_PI * integrate(x));
        }
    }

    /**
     * Scales the values so the total area equals their plain sum, then stores the running area at
     * each point; e.g. {1, 3} at {0, 1}: sum 4, area 2, factor 2, values {2, 6}, integral {0, 4}.
     */
    public void normalize() {
        double totalH = 0.0d;
        double dh = 0.0d;
        for (int j = 0; j < this.period.length; j++) {
            totalH += this.period[j];
        }
        for (int i = 1; i < this.period.length; i++) {
            dh += ((this.period[i - 1] + this.period[i]) / 2.0f) * (this.position[i] - this.position[i - 1]);
        }
        double h = totalH / dh;
        for (int j = 0; j < this.period.length; j++) {
            this.period[j] = (float) (this.period[j] * h);
        }
        this.integral[0] = 0.0d;
        int i2 = 1;
        while (i2 < this.period.length) {
            this.integral[i2] =
            this.integral[i2 - 1] + (((this.period[i2 - 1] + this.period[i2]) / 2.0f) * (this.position[i2] - this.position[i2 - 1]));
            i2++;
        }
        this.valid = true;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "pos =" + Arrays.toString(this.position) + " period=" + Arrays.toString(this.period);
    }
}

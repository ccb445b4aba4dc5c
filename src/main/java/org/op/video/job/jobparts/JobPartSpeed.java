/*
 * Holds the speed factor, 1 as the value reset restores.
 */
package org.op.video.job.jobparts;

import java.util.Map;

public class JobPartSpeed extends JobPart {
    private double speed = 1;

    @Override
    protected void write(Map<String, String> m) {
        m.put("speed", String.valueOf(speed));
    }

    @Override
    protected void read(Map<String, String> m) {
        speed = dbl(m, "speed", speed);
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
        changed();
    }
}

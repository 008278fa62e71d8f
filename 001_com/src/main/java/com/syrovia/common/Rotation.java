/*
 * Quarter-turn rotations, each holding its clockwise angle in degrees, from 0 to 270.
 */
package com.syrovia.common;

/**
 * A rotation by a quarter turn.
 */
public enum Rotation {
    Rotate0(0),
    Rotate90(90),
    Rotate180(180),
    Rotate270(270);

    private final int angle;

    Rotation(int angle) {
        this.angle = angle;
    }

    /** Degrees clockwise. */
    public int getAngle() {
        return angle;
    }
}

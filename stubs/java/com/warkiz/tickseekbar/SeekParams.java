/*
 * Stand-in for TickSeekBar's SeekParams (com.warkiz.tickseekbar): the value a user move reached, as
 * a whole number and as a float.
 */
package com.warkiz.tickseekbar;

public class SeekParams {
    public int progress;
    public float progressFloat;
}

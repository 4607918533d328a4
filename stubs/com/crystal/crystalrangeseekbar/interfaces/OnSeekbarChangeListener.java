/*
 * Stand-in for the crystalrangeseekbar library (not served): the listener CrystalSeekbar reports
 * every move to.
 */
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnSeekbarChangeListener {
    void valueChanged(Number value);
}

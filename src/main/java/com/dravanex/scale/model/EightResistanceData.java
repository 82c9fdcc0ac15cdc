/*
 * Holds one measurement's weight and ten resistance values as plain mutable doubles. Callers fill
 * them through setters and read them back through getters, with no checks or conversions in
 * between. Nothing is computed here, so any units or ranges are whatever the caller stores.
 */
package com.dravanex.scale.model;

/**
 * The ten segment resistances (20 and 100 kHz of each arm, leg and the trunk) of one
 * eight-electrode measurement, with its weight; a visitor's last record is handed in this form.
 */
public class EightResistanceData {

    private double weight;
    /**
     * The ten fields form five pairs, RH, LH, T, RF and LF, each with a field ending in 20 and one
     * ending in 100. Nothing ties the members of a pair together, so a caller that mixes up a
     * prefix or a suffix gets no error.
     */
    private double resistanceRH20;
    private double resistanceRH100;
    private double resistanceLH20;
    private double resistanceLH100;
    private double resistanceT20;
    private double resistanceT100;
    private double resistanceRF20;
    private double resistanceRF100;
    private double resistanceLF20;
    private double resistanceLF100;

    /**
     * The no-argument constructor leaves every field at 0.0. A value that was never set therefore
     * reads back as zero, the same as a measured zero.
     */
    public EightResistanceData() {
    }

    public double getWeight() {
        return weight;
    }

    /**
     * Setters store the value as given, so negative, NaN or infinite numbers are accepted and
     * kept. The same holds for every resistance setter below.
     */
    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getResistanceRH20() {
        return resistanceRH20;
    }

    public void setResistanceRH20(double resistanceRH20) {
        this.resistanceRH20 = resistanceRH20;
    }

    public double getResistanceRH100() {
        return resistanceRH100;
    }

    public void setResistanceRH100(double resistanceRH100) {
        this.resistanceRH100 = resistanceRH100;
    }

    public double getResistanceLH20() {
        return resistanceLH20;
    }

    public void setResistanceLH20(double resistanceLH20) {
        this.resistanceLH20 = resistanceLH20;
    }

    public double getResistanceLH100() {
        return resistanceLH100;
    }

    public void setResistanceLH100(double resistanceLH100) {
        this.resistanceLH100 = resistanceLH100;
    }

    public double getResistanceT20() {
        return resistanceT20;
    }

    public void setResistanceT20(double resistanceT20) {
        this.resistanceT20 = resistanceT20;
    }

    public double getResistanceT100() {
        return resistanceT100;
    }

    public void setResistanceT100(double resistanceT100) {
        this.resistanceT100 = resistanceT100;
    }

    public double getResistanceRF20() {
        return resistanceRF20;
    }

    public void setResistanceRF20(double resistanceRF20) {
        this.resistanceRF20 = resistanceRF20;
    }

    public double getResistanceRF100() {
        return resistanceRF100;
    }

    public void setResistanceRF100(double resistanceRF100) {
        this.resistanceRF100 = resistanceRF100;
    }

    public double getResistanceLF20() {
        return resistanceLF20;
    }

    public void setResistanceLF20(double resistanceLF20) {
        this.resistanceLF20 = resistanceLF20;
    }

    public double getResistanceLF100() {
        return resistanceLF100;
    }

    public void setResistanceLF100(double resistanceLF100) {
        this.resistanceLF100 = resistanceLF100;
    }

    @Override
    public String toString() {
        // Lists weight first, then the resistances in declaration order. Doubles print with Java's
        // default conversion, so an unset field shows as 0.0 and a stored NaN shows as NaN.
        return "EightResistanceData{" +
                "weight=" + weight +
                ", resistanceRH20=" + resistanceRH20 +
                ", resistanceRH100=" + resistanceRH100 +
                ", resistanceLH20=" + resistanceLH20 +
                ", resistanceLH100=" + resistanceLH100 +
                ", resistanceT20=" + resistanceT20 +
                ", resistanceT100=" + resistanceT100 +
                ", resistanceRF20=" + resistanceRF20 +
                ", resistanceRF100=" + resistanceRF100 +
                ", resistanceLF20=" + resistanceLF20 +
                ", resistanceLF100=" + resistanceLF100 +
                "}";
    }
}

/*
 * Event carrying one power value passed in at construction.
 */
package com.melbebex.www.jcprintersdk.bean;

public class OnElectricity extends OnBaseData {
    public int powerValue;

    public OnElectricity(int powerValue) {
        this.powerValue = powerValue;
    }
}

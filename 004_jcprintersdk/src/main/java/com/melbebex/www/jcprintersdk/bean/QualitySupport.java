/*
 * Holds two int flags for high-quality and high-speed support, both 0 until set, and prints them
 * in a readable form.
 */
package com.melbebex.www.jcprintersdk.bean;

public class QualitySupport {

    public int highQuality = 0;//高质量
    public int highSpeed = 0;//高速度

    @Override
    public String toString() {
        return "QualitySupport{" +
                "highQuality=" + highQuality +
                ", highSpeed=" + highSpeed +
                '}';
    }
}

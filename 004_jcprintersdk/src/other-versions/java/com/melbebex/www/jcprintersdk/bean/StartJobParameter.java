/*
 * Bundles the settings for starting a print job; the constructor sets five of them, and all fields
 * stay public so they can be changed afterwards. The constructor never touches isSetDensity, so it
 * is true unless a caller changes it.
 */
package com.melbebex.www.jcprintersdk.bean;

public class StartJobParameter {
        public int density;
        public int paperType;
        public int printMode;
        public int color;
        public int quality;
        public boolean isSetDensity = true; //set Density

    public StartJobParameter(int density, int paperType, int printMode, int color, int quality) {
        this.density = density;
        this.paperType = paperType;
        this.printMode = printMode;
        this.color = color;
        this.quality = quality;
    }
}

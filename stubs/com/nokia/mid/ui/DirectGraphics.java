/*
 * Stand-in for the Nokia device class com.nokia.mid.ui.DirectGraphics,
 * written for this project. It declares only the members the game calls.
 * The working code is in DirectUtils.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset,
                     int nPoints, int argbColor);

    void getPixels(short[] pixels, int offset, int scanlength,
                   int x, int y, int width, int height, int format);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format);
}

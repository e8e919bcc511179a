/*
 * Stand-in for the Nokia device class com.nokia.mid.ui.DirectUtils,
 * written for this project. It has only the members the game calls,
 * built on plain MIDP 2.0 Graphics and Image calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    /** The image most recently made by createImage. */
    private static Image lastImage;

    public static DirectGraphics getDirectGraphics(Graphics g) {
        // MIDP gives no way to ask a Graphics which Image it draws on.
        // Heuristic: a fresh Image.getGraphics() has its clip set to the
        // whole image, so if the clip is exactly (0, 0, width, height) of
        // the last image from createImage, treat g as that image's Graphics.
        // Anything else is treated as the screen.
        Image img = lastImage;
        if (img != null && g.getClipX() == 0 && g.getClipY() == 0
                && g.getClipWidth() == img.getWidth()
                && g.getClipHeight() == img.getHeight()) {
            return new Impl(g, img);
        }
        return new Impl(g, null);
    }

    public static Image createImage(int width, int height, int argb) {
        // MIDP mutable images are always opaque, so only the RGB part of
        // the colour is used; the alpha byte is ignored.
        Image img = Image.createImage(width, height);
        Graphics g = img.getGraphics();
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        lastImage = img;
        return img;
    }

    /** DirectGraphics over a MIDP Graphics; image is null for the screen. */
    private static class Impl implements DirectGraphics {

        private final Graphics g;
        private final Image image;

        Impl(Graphics g, Image image) {
            this.g = g;
            this.image = image;
        }

        public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset,
                                int nPoints, int argbColor) {
            // The game passes two points on one row: a horizontal span, drawn
            // with drawRGB so that the colour's alpha is kept.
            int xa = xPoints[xOffset], xb = xPoints[xOffset + 1];
            // nPoints and all points past the second are ignored; Nokia's fillPolygon fills the
            // whole polygon.
            int minX = Math.min(xa, xb);
            int len = Math.abs(xb - xa) + 1;
            int[] rgb = new int[len];
            for (int k = 0; k < len; k++) {
                rgb[k] = argbColor;
            }
            g.drawRGB(rgb, 0, len, minX, yPoints[yOffset], len, 1, true);
        }

        public void getPixels(short[] pixels, int offset, int scanlength,
                              int x, int y, int width, int height, int format) {
            // Only the 4444 ARGB format is supported; format is not checked.
            if (image == null) {
                // The screen cannot be read in MIDP: fill with the game's grey.
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        pixels[offset + row * scanlength + col] = (short) 0x7777;
                    }
                }
                return;
            }
            int[] argb = new int[width * height];
            image.getRGB(argb, 0, width, x, y, width, height);
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = argb[row * width + col];
                    int v = ((p >>> 28) << 12) | (((p >> 20) & 0xF) << 8)
                            | (((p >> 12) & 0xF) << 4) | ((p >> 4) & 0xF);
                    pixels[offset + row * scanlength + col] = (short) v;
                }
            }
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset,
                               int scanlength, int x, int y, int width, int height,
                               int manipulation, int format) {
            // manipulation is always 0 in the game; format is assumed 4444.
            int[] argb = new int[width * height];
            // manipulation is ignored here, while Nokia's drawPixels flips and rotates by it.
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                    int a = transparency ? ((p >> 12) & 0xF) * 17 : 0xFF;
                    int r = ((p >> 8) & 0xF) * 17;
                    int gr = ((p >> 4) & 0xF) * 17;
                    int b = (p & 0xF) * 17;
                    argb[row * width + col] = (a << 24) | (r << 16) | (gr << 8) | b;
                }
            }
            g.drawRGB(argb, 0, width, x, y, width, height, true);
        }
    }
}

package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, written for this game on MIDP 2.0: mirrored
 * drawing, and 4444 (ARGB, four bits each) pixels read from and drawn to the Graphics' target.
 */
public class DirectGraphics {

  public static final int FLIP_HORIZONTAL = 8192;

  private final Graphics g;

  DirectGraphics(Graphics g) {
    this.g = g;
  }

  public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
    // Only the horizontal flip is kept; Nokia's also flips vertically and rotates.
    int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
  }

  /**
   * Reads the target's pixels. MicroEmulator's Graphics give their image through
   * org.microemu.device.DisplayGraphics.getImage(), called by name: the MIDlet's class loader holds
   * its own copy of that interface.
   */
  public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
      int height, int format) {
    Image target;
    try {
      target = (Image) g.getClass().getMethod("getImage").invoke(g);
    } catch (Exception e) {
      throw new IllegalStateException(e.toString());
    }
    int[] argb = new int[width * height];
    target.getRGB(argb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int p = argb[row * width + col];
        pixels[offset + row * scanlength + col] = (short) ((p >>> 28) << 12 | (p >> 20 & 0xF) << 8
            | (p >> 12 & 0xF) << 4 | (p >> 4 & 0xF));
      }
    }
  }

  public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
      int y, int width, int height, int manipulation, int format) {
    int[] argb = new int[width * height];
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        // format is ignored, always 4444; Nokia's takes other formats too.
        int p = pixels[offset + row * scanlength + col];
        int a = transparency ? (p >> 12 & 0xF) * 17 : 255;
        int dest = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
        argb[row * width + dest] = a << 24 | (p >> 8 & 0xF) * 17 << 16 | (p >> 4 & 0xF) * 17 << 8
            | (p & 0xF) * 17;
      }
    }
    g.drawRGB(argb, 0, width, x, y, width, height, transparency);
  }
}

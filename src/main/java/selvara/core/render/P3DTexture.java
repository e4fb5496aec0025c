/*
 * Loads an image from a URL into an int pixel array with its width and height, and computes shift
 * from the width for UV lookups. loaded becomes true only when every step succeeds; enable is a
 * separate switch set through setEnable.
 */
package selvara.core.render;

import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.net.URL;

import javax.imageio.ImageIO;

import selvara.core.render.exception.P3DTextureException;

public class P3DTexture {
  int[] texel; //テクセルデータ
  Image image; //テクスチャイメージ

  int width; //テクスチャ幅
  int height; //テクスチャ高さ

  int shift; //UV座標ビットシフト量

  boolean loaded; //画像が読み込まれているか

  boolean enable; //有効かどうか

  public P3DTexture() {
    loaded = false;
    enable = false;
  }

  /**
   * enable is left at its default, false.
   */
  public P3DTexture(URL url) {
    loadImage(url);
  }

  public void loadImage(URL url) {
    try {
      loaded = false;
      image = ImageIO.read(url);
      PixelGrabber pg =
          new PixelGrabber(image, 0, 0, -1, -1,
              true);
      pg.grabPixels();
      texel = (int[]) pg.getPixels();
      width = pg.getWidth();
      height = pg.getHeight();
      shift = 0;
      // Counts set bits in width-1; for a power-of-two width this is log2, e.g. 256 → 255 → 8.
      for (int i = 0; i < 32; i++) {
        if ((width - 1 >> i & 1) > 0) {
          shift++;
        }
      }
    } catch (Exception loadError) {
      // Any failure prints a P3DTextureException trace and returns, so loaded stays false and no
      // exception reaches the caller.
      try {
        throw new P3DTextureException(
            "テクスチャの読み込みに失敗しました");
      } catch (P3DTextureException exception) {
        exception.printStackTrace();
        return;
      }
    }
    loaded = true;
  }

  public void setEnable(boolean enable) {
    this.enable = enable;
  }

}

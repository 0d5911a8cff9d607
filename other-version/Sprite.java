/*
 * Loads images into 16-bit ARGB 4444 pixel arrays through Nokia DirectGraphics and draws them back
 * either whole, with a transform, or as a left half plus its horizontal mirror. The constructors
 * fill pixels, width and height. splitMode 1 doubles the stored width, so draw splits it back into
 * the two halves.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	private short[] pixels;
	public short width, height;
	private int transform, splitMode;

	public Sprite(String pngPath) {
		var data = Resources.readBytes(pngPath);
		var image = DirectUtils.createImage(data, 0, data.length);
		width = (short) image.getWidth();
		height = (short) image.getHeight();
		var graphics = DirectUtils.getDirectGraphics(image.getGraphics());
		pixels = new short[width * height];
		graphics.getPixels(pixels, 0, width, 0, 0, width, height, DirectGraphics.TYPE_USHORT_4444_ARGB);
		// These images hold only the left half; the right half is drawn as its mirror image.
		if (pngPath.startsWith("bg_00") || pngPath.startsWith("bouncer") || pngPath.startsWith("block")
				|| pngPath.startsWith("spike") || pngPath.startsWith("cage")) {
			splitMode = 1;
			// Doubled only after getPixels, so the array still holds the original columns: a
			// 16-pixel PNG gives width 32, and draw uses half = 16 as the scanlength.
			width <<= 1;
		}
	}

	public Sprite(Image image) {
		width = (short) image.getWidth();
		height = (short) image.getHeight();
		var graphics = DirectUtils.getDirectGraphics(image.getGraphics());
		pixels = new short[width * height];
		graphics.getPixels(pixels, 0, width, 0, 0, width, height, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}

	/**
	 * Shares the source's pixel array; farbe becomes the drawPixels manipulation, which draw
	 * applies only when splitMode is 0.
	 */
	public Sprite(Sprite sprite, int farbe) {
		pixels = sprite.pixels;
		width = sprite.width;
		height = sprite.height;
		splitMode = sprite.splitMode;
		transform = farbe;
	}

	public static final Sprite[] loadFrames(String name, int count) {
		var frames = new Sprite[count];
		for (var i = 0; i < frames.length; i++) {
			// Pads to two digits: i = 0 gives name_01.png, i = 9 gives name_10.png.
			var tag = i < 9 ? "0" + (i + 1) : "" + (i + 1);
			frames[i] = new Sprite(name + "_" + tag + ".png");
		}
		return frames;
	}

	public final void draw(Graphics graphics, int x, int y) {
		var directGraphics = DirectUtils.getDirectGraphics(graphics);
		if (splitMode == 0) {
			directGraphics.drawPixels(pixels, true, 0, width, x, y, width, height, transform,
					DirectGraphics.TYPE_USHORT_4444_ARGB);
		} else if (splitMode == 1) {
			// This branch ignores transform; the second half is always flipped horizontally.
			int half = (width >> 1);
			directGraphics.drawPixels(pixels, true, 0, half, x, y, half, height, 0,
					DirectGraphics.TYPE_USHORT_4444_ARGB);
			directGraphics.drawPixels(pixels, true, 0, half, x + half, y, half, height, DirectGraphics.FLIP_HORIZONTAL,
					DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
	}
}

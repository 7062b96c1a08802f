/*
 * Loads PNG resources from the classpath root and returns null when the image can't be created. A
 * variant of 0 to 3 recolours the image by averaging each pixel's RGB with a fixed tint while
 * keeping its alpha. Any other variant returns the image unchanged.
 */
import javax.microedition.lcdui.Image;

// 图片加载：缺失的图片返回 null；变体 0..3 为原图的重新着色
public class ImageLoader {

	private static final int[] VARIANT_TINTS = { 0xff4040, 0x40ff40, 0x4040ff, 0xffff40 };

	public Image loadImage(String name) {
		return load(name + ".png", -1);
	}

	public Image load(String name, int variant) {
		Image image;
		try {
			image = Image.createImage("/" + name);
		} catch (Exception e) {
			return null;
		}
		if (variant < 0 || variant >= VARIANT_TINTS.length) {
			return image;
		}
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		int tint = VARIANT_TINTS[variant];
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			// Each channel is the mean of pixel and tint, e.g. red 200 with tint 0xff gives (200 +
			// 255) >> 1 = 227.
			int r = (((p >> 16) & 0xff) + ((tint >> 16) & 0xff)) >> 1;
			int g = (((p >> 8) & 0xff) + ((tint >> 8) & 0xff)) >> 1;
			int b = ((p & 0xff) + (tint & 0xff)) >> 1;
			pixels[i] = (p & 0xff000000) | (r << 16) | (g << 8) | b;
		}
		return Image.createRGBImage(pixels, width, height, true);
	}
}

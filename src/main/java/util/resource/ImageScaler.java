package util.resource;

import javax.microedition.lcdui.Image;

/**
 * Scales images by picking the nearest source pixel.
 */
public final class ImageScaler {

    /**
     * Creates a scaled copy of an image.
     * 
     * @param source The image to scale.
     * @param width The new width.
     * @param height The new height.
     * @param keepAspect Whether to scale both axes by the same factor, so the whole source fits
     * at the top left and the rest of the new image stays black (or transparent).
     * @param alpha Whether to keep the transparency of the source pixels.
     * @return The scaled image.
     */
    public static Image scale(Image source, int width, int height, boolean keepAspect, boolean alpha) {
        int sourceWidth = source.getWidth(), sourceHeight = source.getHeight();
        // A source 100 wide scaled to 50 gives stepX 2 << 16, taking every second pixel. The shift
        // needs source sizes below 32768, and a new width or height of 0 throws
        // ArithmeticException.
        int[] pixels = new int[sourceWidth * sourceHeight], scaled = new int[width * height];
        // The source step per new pixel in 16.16 fixed point.
        int stepX = (sourceWidth << 16) / width, stepY = (sourceHeight << 16) / height;
        
        // The larger step shrinks both axes enough for the whole source to fit. Pixels past the
        // source on the other axis keep the array's 0, which is transparent black.
        if(keepAspect)
            stepX = stepY = Math.max(stepX, stepY);
        source.getRGB(pixels, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
        for(int y = 0; y < height; y++)
            for(int x = 0; x < width; x++)
                if((x * stepX >> 16) < sourceWidth && (y * stepY >> 16) < sourceHeight)
                    scaled[y * width + x] = pixels[(y * stepY >> 16) * sourceWidth + (x * stepX >> 16)];
        return Image.createRGBImage(scaled, width, height, alpha);
    }
}

/*
 * Turns a picture into a red-area mask. The constructor copies the source pixels into separate
 * red, green and blue arrays, then runs computeMask over them. computeMask rewrites the shared
 * pixel array: a tested pixel stays coloured only when it and its east, northeast, north and
 * northwest neighbours all pass the same red test, and every other tested pixel becomes opaque
 * white. toBitmap wraps the current pixel array in a new bitmap.
 */
package melvaren.feng.nfctag.activity;

import android.graphics.Bitmap;

public class ImageConverter {

    private int[] pixels, pixelBackup ;
    private Bitmap resultBitmap;
    private Bitmap sourceBitmap;
    private int width, height;
    private int[] mask;
    private int[] redChannel, greenChannel, blueChannel;
    private int[] pixelCopy;

    /**
     * Order matters: computeMask reads the channel arrays that extractChannels fills.
     */
    public ImageConverter(Bitmap sourceBitmap) {
        this.sourceBitmap = sourceBitmap;
        extractChannels();
        computeMask();
    }

    /**
     * Every array is width*height long and indexed row-major as y*width+x. Alpha is dropped, e.g.
     * 0xFF336699 gives red 51, green 102, blue 153.
     */
    private void extractChannels() {
        width = sourceBitmap.getWidth();
        height = sourceBitmap.getHeight();
        pixels = new int[width * height];
        pixelCopy = new int[width * height];
        pixelBackup = new int[width * height];
        redChannel = new int[width * height];
        greenChannel = new int[width * height];
        blueChannel = new int[width * height];
        mask = new int[width * height];

        // Get the source image's pixels
        sourceBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Channel decomposition, split into red, green and blue channels
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = pixels[y * width + x]; // The current ARGB value of x,y
                redChannel[y * width + x] = (c & 0xff0000) >> 16; // Red
                greenChannel[y * width + x] = (c & 0xff00) >> 8; // Green
                blueChannel[y * width + x] = c & 0xff; // Blue
            }
        }
    }

    public Bitmap toBitmap() {
        resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        resultBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return resultBitmap;
    }

    /**
     * Rows start at 1 and columns run from 1 to width-2 because the east (x+1), north (y-1) and
     * northwest (x-1) neighbours are read. Row 0, column 0 and the last column are never written,
     * so they keep the source colours and mask 0. Each call returns the same mask array.
     */
    public int[] computeMask() {
        // Mask calculation, keep red areas and turn everything else white
        int sumRed, sumGreen, sumBlue;

        for (int y = 1; y < height ; y++) {
            for (int x = 1; x < width - 1; x++) {
                sumGreen = 0;
                sumBlue = 0;

                // Red area detection
                /* If the pixel is red enough, we check its surrounding */
                if (redChannel[y * width + x] > 150 &
                        greenChannel[y * width + x] < 150 &
                        blueChannel[y * width + x] < 200) {
                    /* Until its neighbours show it is part of a red area, the pixel is white */
                    pixels[y * width + x] = 0xffffffff;
                    pixelBackup[y * width + x] = pixels[y * width + x];
                    pixelCopy[y * width + x] = 0xff;
                    /* Checking the neighbours in turn for the same color */
                    sumRed = redChannel[y * width + x + 1];
                    if (sumRed > 150 &
                            greenChannel[y * width + x + 1] < 150 &
                            blueChannel[y * width + x + 1] < 200) { // Eastern neighbor
                        sumRed = redChannel[(y - 1) * width + x + 1];
                        if (sumRed > 150 &
                                greenChannel[(y - 1) * width + x + 1] < 150 &
                                blueChannel[(y - 1) * width + x + 1] < 200) { // Northeast neighbor
                            sumRed = redChannel[(y - 1) * width + x];
                            if (sumRed > 150 &
                                    greenChannel[(y - 1) * width + x] < 150 &
                                    blueChannel[(y - 1) * width + x] < 200) { // Northern neighbor
                                sumRed = redChannel[(y - 1) * width + x - 1];
                                if (sumRed > 150 &
                                        greenChannel[(y - 1) * width + x - 1] < 150 &
                                        blueChannel[(y - 1) * width + x - 1] < 200) { // Northwest neighbor
                                    // The kept colour takes its red from the last neighbour read
                                    // (northwest), and green and blue are 0 because sumGreen and
                                    // sumBlue stay 0. A northwest red of 180 gives 0xFFB40000.
                                    pixels[y * width + x] = 0xFF000000 | (sumRed << 16) | (sumGreen << 8) | sumBlue;
                                    pixelBackup[y * width + x] = 0xff000000;
                                    pixelCopy[y * width + x] = pixels[y * width + x];
                                }
                            }
                        }
                    }
                    // Every other pixel becomes white
                } else {

                    sumRed = 0x000000FF;
                    pixels[y * width + x] = 0xffffffff;
                    pixelBackup[y * width + x] = pixels[y * width + x];
                    pixelCopy[y * width + x] = 0xff;
                }
                // White pixels get 0xFF. Kept pixels get their northwest red value, which lies in
                // 151..255 because it passed the test.
                mask[y * width + x] = pixels[y * width + x] == 0xffffffff ? 0x000000FF : sumRed;
            }
        }
        return mask;
    }

}

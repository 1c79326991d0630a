/*
 * Tests NfcImageWriter directly against an EpaperTag reached through NfcA. It covers whole-image
 * writes for frame types 0 to 8, size refusal, tag loss, and the FF FE command channel. Results
 * are compared with the bytes the tag recorded. The tests expect these codes: 1 for done, 2 for
 * refused, and 0 or -1 for failure.
 */
package melvaren.feng.nfctag.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.nfc.tech.NfcA;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.EpaperTag;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NfcImageWriterTest {
    private final EpaperTag tag = new EpaperTag(new byte[]{0x04, (byte) 0xA1, 0x3C, 0x00});
    private final NfcImageWriter writer = new NfcImageWriter();

    /**
     * A pixel is black where (i/3 + i/width) is a multiple of 5. That gives runs of three black
     * pixels in each 15, with a phase that changes from row to row, so bit order and row breaks
     * show up in the planes.
     */
    private static Bitmap stripes(int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (i / 3 + i / width) % 5 == 0 ? 0xFF000000 : 0xFFFFFFFF;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    @Test
    public void writeBitmapShowsEveryFrameTypeOnTheTag() {
        assertEquals(1, writer.connectTag(NfcA.get(tag.tag())));
        // All nine types go in order over one connection.
        for (int type = 0; type <= 8; type++) {
            Bitmap bitmap = stripes(writer.heights[type], writer.widths[type]);
            assertEquals("type " + type, 1, writer.writeBitmap(type, bitmap));
            assertEquals(100, writer.getProgress());
            // The tag keeps all but the first 3 bytes (CD 08 and a length) of each data frame.
            // Type 8 sends 5000 bytes, which is 200x200 at one bit per pixel.
            int sent = type == 8 ? 5000 : writer.packetCounts[type] * (writer.packetSizes[type] - 3);
            assertArrayEquals("type " + type, Arrays.copyOf(writer.blackPlane, sent), Arrays.copyOf(tag.shown[0], sent));
            // The red plane is compared only for types whose mode is 1.
            if (writer.modes[type] == 1) {
                assertArrayEquals("type " + type, Arrays.copyOf(writer.redPlane, sent), tag.shown[1]);
            }
        }
        // types 0-7 reset the tag's data pages first
        assertArrayEquals(new byte[]{0x03, 0x00, (byte) 0xFE, 0x00}, Arrays.copyOfRange(tag.pages, 16, 20));
    }

    @Test
    public void writeBitmapRefusesOtherSizesAndFailsWhenTheTagIsLost() {
        writer.connectTag(NfcA.get(tag.tag()));
        // Type 8 takes only 200x200, so a 250x128 bitmap is refused with 2.
        assertEquals(2, writer.writeBitmap(8, stripes(250, 128)));
        // The tag answers 20 more frames and is then lost, so writeBitmap returns 0 and progress
        // becomes -1.
        tag.framesLeft = 20;
        assertEquals(0, writer.writeBitmap(1, stripes(250, 128)));
        assertEquals(-1, writer.getProgress());
    }

    @Test
    public void commandChannelAnswersAsTheTagIsSetUp() {
        writer.connectTag(NfcA.get(tag.tag()));
        byte[] four = {1, 2, 3, 4};
        // Before a config frame the tag's status query answers idle. A command therefore gives 0,
        // while data pairs and display frames are refused with 2.
        assertEquals("idle before a config", 0, writer.sendCommand(four));
        assertEquals(2, writer.sendDataPair(four, four));
        assertEquals(2, writer.sendDisplayFrame(four));
        // The tag only accepts a config of at least four bytes.
        assertEquals("too short", 2, writer.sendConfigFrame(new byte[]{1, 2, 0}));
        assertEquals(1, writer.sendConfigFrame(four));
        assertEquals(1, writer.sendCommand(four));
        // A zero-length command is refused.
        assertEquals("empty command", 2, writer.sendCommand(new byte[]{0}));
        assertEquals(1, writer.sendDataPair(four, new byte[]{5, 6, 7, 8, 9}));
        assertEquals("too short", 2, writer.sendDataPair(four, new byte[]{5}));
        assertEquals(1, writer.sendDisplayFrame(four));
        tag.framesLeft = 0;
        // With no frames left the tag is lost, and the call returns -1.
        assertEquals(-1, writer.sendCommand(four));
        // The UID is formatted as upper-case hex pairs joined by colons, after "UID:".
        assertEquals("UID:04:A1:3C:00", writer.getUidString(tag.tag()));
    }
}

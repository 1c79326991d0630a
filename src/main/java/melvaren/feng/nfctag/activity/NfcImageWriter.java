/*
 * Writes a picture to an NFC-A e-paper tag and sends framed commands to it. connectTag stores and
 * opens the handle that the other senders use, so it comes first. writeBitmap checks the bitmap
 * size for the frame type. It then calls transferRedImage (type 8), or resetDisplayData followed
 * by transferImage. Both pack pixels into the shared one-bit planes, stream them in 0xCD 0x08
 * frames and poll the tag until it reports completion, updating progress as they go.
 */
package melvaren.feng.nfctag.activity;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Arrays;

public class NfcImageWriter {
    /**
     * Set only by connectTag. writeBitmap passes it to the transfer methods and resetDisplayData,
     * which take the handle as a parameter.
     */
    NfcA nfcTag;
    /**
     * Holds 0 to 100 during a transfer. It is reset to 0 by connectTag and writeBitmap, and set to
     * -1 by writeBitmap on failure.
     */
    public int progress = 0;

    /**
     * Packed planes with 8 pixels per byte, sized 58080 = 880/8 × 528 for the largest type (5).
     * They are reused between writes, and only the bytes of the current type are overwritten.
     */
    byte[] blackPlane = new byte[58080];
    byte[] redPlane   = new byte[58080];

    /**
     * Tables indexed by frame type 0..8. Packet sizes include the 3-byte header. For every type,
     * packetCounts × (packetSizes − 3) equals widths/8 × blockRows, e.g. type 3: 150 × 100 = 15000
     * = 50 × 300.
     */
    int[] widths = {200, 128, 128, 400, 800, 880, 176, 128, 200};
    int[] blockRows = {200, 250, 296, 300, 480, 528, 264, 296, 200};
    byte[] packetSizes = {103, 103, 77, 103, 103, 113, 124, 77, 103};


    int[] packetCounts = {50, 40, 64, 150, 480, 528, 48, 64, 50};
    byte[] commandParams = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    public NfcImageWriter() {
        progress = 0;
    }

    /**
     * Upper-case letters are used above 9, e.g. (11, 16) gives 'B'. A digit not below the radix, a
     * negative digit or a radix outside 2..36 gives the zero char.
     */
    public static char digitChar(int digit, int radix) {
        if (digit >= radix) {
            return (char) 0;
        }
        if (digit < 0 || radix < 2 || radix > 36) {
            return (char) 0;
        }
        return (char) (digit < 10 ? digit + '0' : digit - 10 + 'A');
    }

    /**
     * e.g. {5, 7, 0, 9} gives 2, and an array with no zero gives its full length.
     */
    public static int zeroTerminatedLength(byte[] bytes) {
        int length = 0;
        while (length < bytes.length && bytes[length] != 0) {
            length++;
        }
        return length;
    }

    /**
     * e.g. {0x04, 0xA1} gives UID:04:A1; a null or empty id gives null.
     */
    private String formatUid(byte[] uid) {
        StringBuilder sb = new StringBuilder();
        sb.append("UID");
        if (uid != null && uid.length > 0) {
            for (int i = 0; i < uid.length; i++) {
                sb.append(":");
                // The byte widens with sign extension (0xA1 becomes -95), but >>>4 followed by the
                // 0x0F mask still yields the high nibble 0xA.
                sb.append(new char[]{digitChar(((uid[i] >>>4) & 0x0F), 16), digitChar((uid[i]&0x0F),16)});
            }
            return sb.toString();
        }
        return null;
    }
    public int getProgress() {
        return progress;
    }
    /**
     * Returns 2 when the bitmap fits neither orientation, 1 on success, 0 when the transfer
     * returns false, and -1 when an IOException escapes. Only transferRedImage lets one escape,
     * because transferImage catches its own. A frame number outside 0..8 throws on the table
     * lookup.
     */
    public int writeBitmap(int nfcFrameNum, Bitmap bitmap)
    {
        boolean result = false;
        // Example for type 3 (width 400, height 300): 400×300 passes the first test, 300×400
        // passes the swapped test, and 400×400 returns 2.
        if (bitmap.getHeight() != heights[nfcFrameNum] || (bitmap.getWidth() != widths[nfcFrameNum])) {
            if (bitmap.getHeight() != widths[nfcFrameNum] || bitmap.getWidth() != heights[nfcFrameNum]) {
                return 2;
            }
        }
        try {
            progress = 0;
            if (nfcFrameNum == 8) {
                result = transferRedImage(nfcTag, nfcFrameNum, bitmap);
            }
            else {
                // Only types 0 to 7 get the tag memory check. It swallows its own errors, so the
                // transfer runs regardless.
                resetDisplayData(nfcTag);
                result = transferImage(nfcTag, nfcFrameNum, bitmap);
            }
            if (result) {
                return 1;
            }
            progress = -1;
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            progress = -1;
            return -1;
        }
    }
    /**
     * The handle is stored before connect, so it is kept even if connect throws. The 700 ms
     * timeout applies to every later transceive, including the status polls.
     */
    public int connectTag(NfcA tag)
    {
        nfcTag = tag;
        progress = 0;

        try {
            nfcTag.connect();
            nfcTag.setTimeout(700);
            return 1;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }
    /**
     * A FF FE FE probe decides what happens. FF 00 returns 0 without sending cmd. FF EE sends cmd
     * and returns 1 on FF 00, otherwise 2. Any other probe reply returns 3, and an IOException
     * returns -1.
     */
    public int sendCommand(byte[] cmd)
    {
        byte[] reply;

        try {
            reply = nfcTag.transceive(new byte[]{(byte) 0xFF, (byte) 0xFE, (byte) 0xFE});
            if (reply[0] == (byte) 0xFF && reply[1] == (byte) 0x00) {
                return 0;
            } else if (reply[0] == (byte) 0xFF && reply[1] == (byte) 0xEE) {
                // cmd ends at its first zero byte, so {0x10, 0x20, 0, 0x30} is sent as FF FE 00 02
                // 10 20. The length byte keeps only the low 8 bits.
                int cmdLen = zeroTerminatedLength(cmd);
                byte[] cmdFrame = new byte[cmdLen + 4];
                System.arraycopy(new byte[] {(byte) 0xFF, (byte) 0xFE, (byte) 0x00, (byte) cmdLen}, 0, cmdFrame, 0, 4);
                for (int i = 0; i < cmdLen; i++) {
                    cmdFrame[i + 4] = cmd[i];
                }
                reply = nfcTag.transceive(cmdFrame);
                if (reply[0] == (byte) 0xFF && reply[1] == (byte) 0x00) {
                    return 1;
                } else {
                    return 2;
                }
            } else {
                return 3;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The frame is FF FE 01, len1, param1, len2, param2; lengths 4 and 5 give 4+5+5 = 14 bytes.
     * Each parameter ends at its first zero and needs at least 4 bytes, or the method returns 2.
     * FF 00 returns 1, any other reply 2, and an IOException -1.
     */
    public int sendDataPair(byte[] param1, byte[] param2)
    {
        byte[] reply;
        int param1Len = zeroTerminatedLength(param1);
        int param2Len = zeroTerminatedLength(param2);

        byte[] infoFrame = new byte[param1Len + param2Len + 5];
        if (param1Len < 4 || param2Len < 4) {
            return 2;
        } else {
            System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0xFE, (byte) 0x01, (byte) param1Len}, 0, infoFrame, 0, 4);
            for (int i = 0; i < param1Len; i++) {
                infoFrame[i + 4] = param1[i];
            }
            infoFrame[param1Len + 4] = (byte) param2Len;
            for (int i = 0; i < param2Len; i++) {
                infoFrame[param1Len + 5 + i] = param2[i];
            }
            try {
                reply = nfcTag.transceive(infoFrame);
                if (reply[0] == (byte) 0xFF && reply[1] == (byte) 0x00) {
                    return 1;
                } else {
                    return 2;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        }

    }

    /**
     * Copies the bitmap at its own size without filtering and runs it through ImageConverter. In
     * the result, red areas have blue byte 0, white areas 0xFF, and the unmasked border keeps the
     * source colours.
     */
    public Bitmap dither(Bitmap bitmap) {
        Bitmap redBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);
        return new ImageConverter(redBitmap).toBitmap();
    }

    public String getUidString(Tag tag) {
        return formatUid(tag.getId());    // Get the UID of the NFC tag
    }
    /**
     * Sends 0xCD 0x0D, then 0xCD 0x00 with the type, then five 0xCD 0x01. It then packs the planes
     * and sends 0xCD 0x02, the black plane, 0xCD 0x02 again, any type-specific data, 0xCD 0x03,
     * status polls and 0xCD 0x05. Each step needs a reply starting 00 00, and any other reply
     * falls through to false. IOExceptions are caught here.
     */
    public boolean transferImage(NfcA nfcA, int frameNum, Bitmap bitmap) {
        byte[] reply;

        int rowCount;
        int bytesPerRow;
        try {

            reply = nfcA.transceive(new byte[]{(byte) 0xcd, (byte) 0x0d});
            if (reply[0] == (byte) 0x00 && reply[1] == (byte)0x00) {
                reply = nfcA.transceive(new byte[]{(byte) 0xcd, (byte) 0x00, commandParams[frameNum]});

                if (reply[0] == (byte) 0x00 && reply[1] == (byte)0x00) {
                    SystemClock.sleep(50);
                    reply = nfcA.transceive(new byte[]{(byte) 0xcd, (byte) 0x01});
                    if (reply[0] == (byte) 0x00 && reply[1] == (byte)0x00) {
                        SystemClock.sleep(20);
                        reply = nfcA.transceive(new byte[]{(byte) 0xcd, (byte) 0x01});
                        if (reply[0] == (byte) 0x00 && reply[1] == (byte)0x00) {
                            SystemClock.sleep(20);
                            reply = nfcA.transceive(new byte[]{(byte) 0xcd, (byte) 0x01});
                            if (reply[0] == (byte) 0x00 && reply[1] == (byte)0x00) {
                                SystemClock.sleep(20);
                                reply = nfcA.transceive(new byte[]{(byte) 0xcd, (byte) 0x01});
                                if (reply[0] == (byte) 0x00 && reply[1] == (byte)0x00) {
                                    SystemClock.sleep(20);
                                    reply = nfcA.transceive(new byte[]{(byte) 0xcd, (byte) 0x01});
                                    if (reply[0] == (byte) 0x00 && reply[1] == (byte)0x00) {
                                        SystemClock.sleep(10);
                                        //pack pixels into one bit per pixel per plane and send block by block
                                        Bitmap redBitmap = dither(bitmap);
                                        int[] pixelsBlack = new int[bitmap.getWidth() * bitmap.getHeight()];
                                        int[] pixelsRed   = new int[redBitmap.getWidth() * redBitmap.getHeight()];
                                        int x, y;
                                        // Covers types 1, 2, 6 and 7, whose table width is less
                                        // than their height. A 270° rotation turns a landscape
                                        // bitmap, e.g. 250×128 for type 1, into rows 128 pixels
                                        // wide, the stride the packing loops use. The converted
                                        // copy feeds pixelsRed only on this path.
                                        if (frameNum == 1 || frameNum == 2 || frameNum == 6 || frameNum == 7) {
                                            if (bitmap == null) {
                                                return false;
                                            }

                                            int w = bitmap.getWidth();
                                            int h = bitmap.getHeight();

                                            Matrix matrix = new Matrix();
                                            matrix.setRotate(270);
                                            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false);
                                            Bitmap rotatedRedBitmap = Bitmap.createBitmap(redBitmap, 0, 0, w, h, matrix, false);
                                            rotatedBitmap.getPixels(pixelsBlack, 0, rotatedBitmap.getWidth(), 0, 0, rotatedBitmap.getWidth(), rotatedBitmap.getHeight());
                                            rotatedRedBitmap.getPixels(pixelsRed, 0, rotatedBitmap.getWidth(), 0, 0, rotatedBitmap.getWidth(), rotatedBitmap.getHeight());
                                        } else {
                                            bitmap.getPixels(pixelsBlack, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                                            bitmap.getPixels(pixelsRed, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                                        }

                                        // Mode 0 fills only the black plane. red is shifted but
                                        // never incremented, so the redPlane bytes become 0.
                                        if (modes[frameNum] == 0) {
                                            if (frameNum == 1) {
                                                rowCount = 250;
                                                bytesPerRow = 16;
                                                for (y = 0; y < rowCount; y++) {
                                                    for (x = 0; x < bytesPerRow; x++) {
                                                        int black = 0, red = 0;
                                                        for (int byteNum = 0; byteNum < 8; byteNum++) {
                                                            // Bits are packed most significant first: two white
                                                            // pixels then six dark ones give 0b11000000 = 0xC0.
                                                            black *= 2;
                                                            red *= 2;
                                                            // Only the blue byte is tested, and only values
                                                            // above 128 set the bit, so 0xFF808080 (blue 128)
                                                            // leaves it 0.
                                                            if ((pixelsBlack[byteNum + x * 8 + y * 128] &  0xFF) > 128) {
                                                                black++;
                                                            }

                                                        }
                                                        blackPlane[y * bytesPerRow + x] = (byte) black;
                                                        redPlane[y * bytesPerRow + x] = (byte) red;
                                                    }
                                                }
                                            } else {
                                                for (y = 0; y < blockRows[frameNum]; y++) {
                                                    for (x = 0; x < widths[frameNum] / 8; x++) {
                                                        int black = 0, red = 0;
                                                        for (int byteNum = 0; byteNum < 8; byteNum++) {
                                                            black *= 2;
                                                            red *= 2;
                                                            // Row y of the bitmap fills width/8 consecutive
                                                            // plane bytes, e.g. type 3 row 2 byte 5 lands at
                                                            // 50×2+5 = 105.
                                                            if ((pixelsBlack[byteNum + x * 8 + y * widths[frameNum]] & 0xFF) > 128) {
                                                                black++;
                                                            }
                                                        }
                                                        blackPlane[widths[frameNum] / 8 * y + x] = (byte) black;
                                                        redPlane[widths[frameNum] / 8 * y + x] = (byte) red;
                                                    }
                                                }

                                            }
                                        } else if (modes[frameNum] == 1) {

                                            for (y = 0; y < blockRows[frameNum]; y++) {
                                                for (x = 0; x < widths[frameNum] / 8; x++) {
                                                    int black = 0, red = 0;
                                                    for (int byteNum = 0; byteNum < 8; byteNum++) {
                                                        black *= 2;
                                                        red *= 2;
                                                        // In mode 1 the black bit needs exact opaque white
                                                        // (0xFFFFFFFF == -1); near-white leaves it 0.
                                                        if (pixelsBlack[x * 8 + byteNum + y * widths[frameNum]] == -1) {
                                                            black++;
                                                        }
                                                        // For type 7 this reads the converted copy, so the
                                                        // bit is set on white pixels (blue 0xFF) and clear
                                                        // in red areas (blue 0).
                                                        if ((pixelsRed[byteNum + x * 8 + y * widths[frameNum]] & 0xFF) > 128) {
                                                            red++;
                                                        }
                                                    }

                                                    blackPlane[widths[frameNum] / 8 * y + x] = (byte) black;
                                                    redPlane[widths[frameNum] / 8 * y + x] = (byte) red;
                                                }
                                            }
                                        }
                                        reply = nfcA.transceive(new byte[]{(byte) 0xcd, (byte) 0x02});
                                        if (reply[0] == (byte) 0x00 && reply[1] == (byte)0x00) {
                                            // Packet i carries plane bytes from (size−3)×i after
                                            // the header 0xCD 0x08 and the length, e.g. type 0
                                            // sends 50 packets covering bytes 0..4999.
                                            for (int i = 0; i < packetCounts[frameNum]; i++) {
                                                byte[] dataframe = new byte[packetSizes[frameNum]];
                                                System.arraycopy(new byte[]{(byte) 0xcd, (byte) 0x08, (byte) (packetSizes[frameNum] - 3)}, 0, dataframe, 0, 3);
                                                System.arraycopy(blackPlane, (packetSizes[frameNum] - 3) * i, dataframe, 3, packetSizes[frameNum] - 3);
                                                // Type 6 sends nothing here, so the check reads the
                                                // previous 0xCD 0x02 reply and only progress moves.
                                                if (frameNum != 6) {
                                                    reply = nfcA.transceive(dataframe);
                                                }

                                                if (reply[0] == (byte) 0x00 && reply[1] == (byte) 0x00) {
                                                    if (frameNum != 6 && frameNum != 7) {
                                                        // Types 6 and 7 use half the bar here, e.g. type 7
                                                        // at i = 63 gives 49. Type 0 peaks at 98 before the
                                                        // final 100.
                                                        progress = i * 100 / packetCounts[frameNum];
                                                    } else {
                                                        progress = i * 50 / packetCounts[frameNum];
                                                    }
                                                    SystemClock.sleep(2);
                                                } else {
                                                    return false;
                                                }
                                            }
                                            // Type 5 adds one unchecked frame of 110 bytes of
                                            // 0xFF.
                                            if (frameNum == 5) {
                                                byte[] dataFrame = new byte[113];
                                                System.arraycopy(new byte[]{(byte) 0xcd, (byte) 0x08, (byte) 110}, 0, dataFrame, 0, 3);
                                                for (int loop = 0; loop < 110; loop++) {
                                                    dataFrame[loop + 3] = (byte) 0xFF;
                                                }
                                                nfcA.transceive(dataFrame);
                                            }
                                            reply = nfcA.transceive(new byte[]{(byte) 0xcd, (byte) 0x02});

                                            if (reply[0] == (byte) 0x00 && reply[1] == (byte)0x00) {
                                                // Type 6 sends its black plane here as 48 frames of
                                                // 121 bytes (5808 = 22 × 264), with progress running
                                                // from 51 to 99.
                                                if (frameNum == 6) {
                                                    SystemClock.sleep(100);
                                                    for (int f = 0; f < 48; f++) {
                                                        byte[] dataFrame = new byte[124];
                                                        System.arraycopy(new byte[]{(byte) 0xcd, (byte) 0x08, (byte) 121}, 0, dataFrame, 0, 3);
                                                        System.arraycopy(blackPlane, 121 * f, dataFrame, 3, 121);
                                                        progress = 51 + f * 50 / 48;
                                                        reply = nfcA.transceive(dataFrame);
                                                        if (reply[0] == (byte) 0x00 && reply[1] == (byte)0x00) {
                                                            SystemClock.sleep(2);
                                                        } else {
                                                            return false;
                                                        }
                                                    }
                                                    SystemClock.sleep(100);
                                                } else if (frameNum == 7) {
                                                    for (int i = 0; i < packetCounts[frameNum]; i++) {
                                                        byte[] dataframe = new byte[packetSizes[frameNum]];
                                                        System.arraycopy(new byte[]{(byte) 0xcd, (byte) 0x08, (byte) (packetSizes[frameNum] - 3)}, 0, dataframe, 0, 3);
                                                        System.arraycopy(redPlane, (packetSizes[frameNum] - 3) * i, dataframe, 3, packetSizes[frameNum] - 3);
                                                        reply = nfcA.transceive(dataframe);
                                                        if (reply[0] == (byte) 0x00 && reply[1] == (byte)0x00) {
                                                            progress = 50 + i * 50 / packetCounts[frameNum];
                                                            SystemClock.sleep(2);
                                                        } else {
                                                            return false;
                                                        }
                                                    }
                                                }

                                                SystemClock.sleep(200);
                                                reply = nfcA.transceive(new byte[]{(byte) 0xcd, (byte) 0x03});

                                                if (reply[0] == (byte) 0x00 && reply[1] == (byte)0x00) {
                                                    SystemClock.sleep(300);
                                                    // Polls every 25 ms with no attempt limit. The loop
                                                    // ends only on FF 00, or when transceive throws,
                                                    // which the catch turns into false.
                                                    do {
                                                        reply = nfcA.transceive(new byte[]{(byte) 0xcd, (byte) 0x04});
                                                        if (reply[0] == (byte) 0xFF && reply[1] == (byte) 0x00) {
                                                            break;
                                                        } else {
                                                            SystemClock.sleep(25);
                                                        }
                                                    }
                                                    while (true);

                                                    // progress reaches 100 only after this final command
                                                    // answers 00 00.
                                                    reply = nfcA.transceive(new byte[]{(byte) 0xcd, (byte) 0x05});
                                                    if (reply[0] == (byte) 0x00 && reply[1] == (byte)0x00) {
                                                        progress = 100;
                                                    } else {
                                                        return false;
                                                    }
                                                    return true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * The frame is FF FE FC, the length, then cfg up to its first zero. Fewer than 4 bytes or a FF
     * 01 reply both return 2. FF 00 returns 1, other replies 3, and an IOException -1.
     */
    public int sendConfigFrame(byte[] cfg) {
        byte[] reply;
        int cfgLen = zeroTerminatedLength(cfg);
        if (cfgLen < 4) {
            return 2;
        } else {
            byte[] cfgFrame = new byte[cfgLen + 4];
            System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0xFE, (byte) 0xFC, (byte) cfgLen}, 0, cfgFrame, 0, 4);
            System.arraycopy(cfg, 0, cfgFrame, 4, cfgLen);
            try {
                reply = nfcTag.transceive(cfgFrame);
                if (reply[0] == (byte) 0xFF && reply[1] == (byte) 0x00) {
                    return 1;
                } else if (reply[0] == (byte) 0xFF && reply[1] == (byte) 0x01) {
                    return 2;
                } else {
                    return 3;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        }
    }
    /**
     * Same framing and return codes as sendConfigFrame, with command byte FD.
     */
    public int sendDisplayFrame(byte[] dis) {
        byte[] reply;
        int disLen = zeroTerminatedLength(dis);
        if (disLen < 4) {
            return 2;
        } else {
            byte[] disFrame = new byte[disLen + 4];
            System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0xFE, (byte) 0xFD, (byte) disLen}, 0, disFrame, 0, 4);
            System.arraycopy(dis, 0, disFrame, 4, disLen);
            try {
                reply = nfcTag.transceive(disFrame);
                if (reply[0] == (byte) 0xFF && reply[1] == (byte) 0x00) {
                    return 1;
                } else if (reply[0] == (byte) 0xFF && reply[1] == (byte) 0x01) {
                    return 2;
                } else {
                    return 3;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        }
    }

    // 0: black plane only, 1: black and red planes
    int[] modes = new int[]{0, 0, 0, 0, 0, 0, 0, 1, 1};

    /**
     * Used with widths in writeBitmap's size check; each entry equals blockRows at the same index.
     */
    int[] heights = new int[]{200, 250, 296, 300, 480, 528, 264, 296, 200};

    /**
     * Reads pages 4 to 15 and, if they differ from initData, writes its first 44 bytes to pages 4
     * to 14. Read and write errors are printed and skipped, and a failed read leaves zeros in
     * reading.
     */
    public void resetDisplayData(NfcA nfcTag) {
        byte[] reply;
        byte[] reading = new byte[48];
        try {
            // 0x30 is the Type 2 tag READ command. Each reply holds 16 bytes (four pages), so
            // three reads cover 48 bytes.
            reply = nfcTag.transceive(new byte[]{(byte) 0x30, (byte) 0x04});
            System.arraycopy(reply, 0, reading, 0, 16);
            reply = nfcTag.transceive(new byte[]{(byte) 0x30, (byte) 0x08});
            System.arraycopy(reply, 0, reading, 16, 16);
            reply = nfcTag.transceive(new byte[]{(byte) 0x30, (byte) 0x0c});
            System.arraycopy(reply, 0, reading, 32, 16);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 03 00 FE is an empty NDEF message TLV followed by a terminator TLV; the rest is zero.
        byte[] initData = new byte[]{(byte) 0x03, (byte) 0x00, (byte) 0xfe, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        if (!Arrays.equals(initData, reading)) {
            // 0xA2 is the Type 2 WRITE command for one 4-byte page. Loop i writes
            // initData[4i..4i+3] to page 4+i.
            for (int i = 0; i < 11; i++) {
                byte param = (byte) (0x04 + i);
                try {
                    nfcTag.transceive(new byte[]{(byte) 0xa2, param, initData[i * 4], initData[i * 4 + 1], initData[i * 4 + 2], initData[i * 4 + 3]});
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs a shorter handshake (0xCD 0x0D, 0xCD 0x00, two 0xCD 0x01, 0xCD 0x02), then sends the
     * black plane, 0xCD 0x02, the red plane, 0xCD 0x03 and status polls. No 0xCD 0x05 follows.
     * IOExceptions reach writeBitmap.
     */
    public boolean transferRedImage(NfcA nfcA, int frameNum, Bitmap bitmap) throws IOException {
        byte[] reply;
        nfcA.getMaxTransceiveLength();
        SystemClock.sleep(10);

        reply = nfcA.transceive(new byte[]{(byte) 0xcd, (byte) 0x0d});
        if (reply[0] == (byte) 0x00 && reply[1] == (byte)0x00) {
            SystemClock.sleep(10);
            reply = nfcA.transceive(new byte[]{(byte) 0xcd, (byte) 0x00, commandParams[frameNum]});
            if (reply[0] == (byte) 0x00 && reply[1] == (byte)0x00) {
                SystemClock.sleep(10);
                reply = nfcA.transceive(new byte[]{(byte) 0xcd, (byte) 0x01});
                if (reply[0] == (byte) 0x00 && reply[1] == (byte)0x00) {
                    SystemClock.sleep(10);
                    reply = nfcA.transceive(new byte[]{(byte) 0xcd, (byte) 0x01});
                    if (reply[0] == (byte) 0x00 && reply[1] == (byte) 0x00) {
                        SystemClock.sleep(100);
                        reply = nfcA.transceive(new byte[]{(byte) 0xcd, (byte) 0x02});
                        if (reply[0] == (byte) 0x00 && reply[1] == (byte)0x00) {
                            SystemClock.sleep(100);
                            //pack pixels into one bit per pixel per plane and send block by block
                            int[] pixelsBlack = new int[bitmap.getWidth() * bitmap.getHeight()];
                            int[] pixelsRed = new int[bitmap.getWidth() * bitmap.getHeight()];
                            bitmap.getPixels(pixelsBlack, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                            dither(bitmap).getPixels(pixelsRed, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());


                            for (int y = 0; y < blockRows[frameNum]; y++) {
                                for (int x = 0; x < widths[frameNum] / 8; x++) {
                                    int black = 0, red = 0;
                                    for (int byteNum = 0; byteNum < 8; byteNum++) {
                                        black *= 2;
                                        red *= 2;
                                        // Black bits need exact opaque white. The red bit uses the
                                        // opposite test to transferImage (blue below 128), so it
                                        // is set in the converted copy's red areas.
                                        if (pixelsBlack[byteNum + x * 8 + y * widths[frameNum]] == -1) {
                                            black++;
                                        }
                                        if ((pixelsRed[byteNum + x * 8 + y * widths[frameNum]] & 0xFF) < 128) {
                                            red++;
                                        }
                                    }
                                    blackPlane[widths[frameNum] / 8 * y + x] = (byte) black;
                                    redPlane[widths[frameNum] / 8 * y + x] = (byte) red;
                                }
                            }
                            // Sends 50 packets of 100 bytes: 5000 = 25 × 200, matching entry 8.
                            // progress equals the packet index.
                            for (int i = 0; i < 50; i++) {
                                byte[] dataframe = new byte[103];
                                System.arraycopy(new byte[]{(byte) 0xcd, (byte) 0x08, (byte) 100}, 0, dataframe, 0, 3);
                                System.arraycopy(blackPlane, i * 100, dataframe, 3, 100);
                                progress = i;
                                reply = nfcA.transceive(dataframe);
                                if (reply[0] == (byte) 0x00 && reply[1] == (byte)0x00 ) {
                                    SystemClock.sleep(5);
                                } else {
                                    return false;
                                }
                            }
                            reply = nfcA.transceive(new byte[]{(byte) 0xcd, (byte) 0x02});
                            if (reply[0] == (byte) 0x00 && reply[1] == (byte)0x00) {
                                SystemClock.sleep(30);
                                for (int i = 0; i < 50; i++) {
                                    byte[] dataframe = new byte[103];
                                    System.arraycopy(new byte[]{(byte) 0xcd, (byte) 0x08, (byte) 100}, 0, dataframe, 0, 3);
                                    System.arraycopy(redPlane, i * 100, dataframe, 3, 100);
                                    progress = i + 50;
                                    reply = nfcA.transceive(dataframe);
                                    if (reply[0] == (byte) 0x00 && reply[1] == (byte)0x00) {
                                        SystemClock.sleep(5);
                                    } else {
                                        return false;
                                    }
                                }

                                SystemClock.sleep(100);
                                 reply = nfcA.transceive(new byte[]{(byte) 0xcd, (byte) 0x03});
                                if (reply[0] == (byte) 0x00 && reply[1] == (byte)0x00) {
                                    // The first poll waits 1000 ms and later ones 500 ms. There is
                                    // no attempt limit: only FF 00, which sets progress to 100, or
                                    // a thrown IOException ends the loop.
                                    long millis = 1000;
                                    do {
                                        SystemClock.sleep(millis);
                                        reply = nfcA.transceive(new byte[]{(byte) 0xcd, (byte) 0x04});
                                        if (reply[0] == (byte) 0xff && reply[1] == (byte) 0x00) {
                                            progress = 100;
                                            break;
                                        }
                                        millis = 500;
                                    } while (true);
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }


}

/*
 * Stand-in for an NFC-powered e-paper tag: a device that can't be had here, played from the frames that
 * NfcImageWriter sends over NFC-A. Under Robolectric, tag() hands out an android.nfc.Tag whose tag
 * service is this object. It acknowledges the 0xCD controller commands (power on and off, panel select
 * and setup, start of a plane, data, refresh, busy poll), keeps the data it gets in a black and a red
 * plane and shows them on refresh after one busy poll, keeps 4-byte pages for NFC Forum Type 2 READ and
 * WRITE, and answers the FF FE command channel, which is ready once a config frame was accepted.
 */
package standin;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class EpaperTag extends INfcTag.Default {
    private static final byte[] OK = {0x00, 0x00}, NO = {0x00, 0x01};
    private static final byte[] DONE = {(byte) 0xFF, 0x00}, READY = {(byte) 0xFF, (byte) 0xEE}, REFUSED = {(byte) 0xFF, 0x01};

    /** The black and red planes as received, and as shown since the last refresh. */
    public final ByteArrayOutputStream[] planes = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};
    public final byte[][] shown = {new byte[0], new byte[0]};
    public final byte[] pages = new byte[64 * 4];
    /** Frames the tag answers before it leaves the field. */
    public int framesLeft = Integer.MAX_VALUE;
    private final byte[] uid;
    private boolean powered, configured;
    private int panel = -1, plane = -1, busyPolls;

    public EpaperTag(byte[] uid) {
        this.uid = uid;
    }

    public Tag tag() {
        Bundle extras = new Bundle();
        extras.putShort(NfcA.EXTRA_SAK, (short) 0);
        extras.putByteArray(NfcA.EXTRA_ATQA, new byte[]{0x44, 0x00});
        Tag tag = new Tag(uid, new int[]{TagTechnology.NFC_A}, new Bundle[]{extras}, 1, 1L, this);
        tag.setConnectedTechnology(TagTechnology.NFC_A);
        return tag;
    }

    @Override
    public TransceiveResult transceive(int handle, byte[] frame, boolean raw) {
        if (framesLeft-- <= 0) {
            return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
        }
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer(frame));
    }

    private byte[] answer(byte[] f) {
        int page = f.length > 1 ? f[1] & 0xFF : -1;
        switch (f[0] & 0xFF) {
            case 0x30: // Type 2 READ: four pages from the given one
                return page * 4 + 16 <= pages.length ? Arrays.copyOfRange(pages, page * 4, page * 4 + 16) : NO;
            case 0xA2: // Type 2 WRITE: one page, answered with the 4-bit ACK
                if (f.length != 6 || page * 4 + 4 > pages.length) return NO;
                System.arraycopy(f, 2, pages, page * 4, 4);
                return new byte[]{0x0A};
            case 0xCD:
                return controller(f);
            case 0xFF:
                return f.length > 2 && f[1] == (byte) 0xFE ? channel(f) : NO;
            default:
                return NO;
        }
    }

    private byte[] controller(byte[] f) {
        int op = f.length > 1 ? f[1] & 0xFF : -1;
        if (op == 0x0D) { // power on
            powered = true;
            return OK;
        }
        if (!powered) return NO;
        switch (op) {
            case 0x00: // select the panel
                if (f.length != 3 || f[2] < 0 || f[2] > 8) return NO;
                panel = f[2];
                plane = -1;
                return OK;
            case 0x01: // panel setup
                return panel < 0 ? NO : OK;
            case 0x02: // start of a plane; a start after no data starts the same plane again
                if (panel < 0 || plane == 1 && planes[1].size() > 0) return NO;
                if (plane < 0 || planes[plane].size() > 0) plane++;
                planes[plane].reset();
                return OK;
            case 0x08: // data frame: CD 08 len data
                if (plane < 0 || f.length < 3 || (f[2] & 0xFF) != f.length - 3) return NO;
                planes[plane].write(f, 3, f.length - 3);
                return OK;
            case 0x03: // refresh: the panel shows the planes and is busy for a poll
                if (panel < 0) return NO;
                shown[0] = planes[0].toByteArray();
                shown[1] = planes[1].toByteArray();
                busyPolls = 1;
                return OK;
            case 0x04: // busy poll
                return busyPolls-- > 0 ? OK : DONE;
            case 0x05: // power off
                powered = false;
                panel = -1;
                return OK;
            default:
                return NO;
        }
    }

    private byte[] channel(byte[] f) {
        int op = f[2] & 0xFF;
        if (op == 0xFE) return configured ? READY : DONE; // status query: ready, or idle
        int len = f.length > 3 ? f[3] & 0xFF : -1;
        switch (op) {
            case 0xFC: // config frame
                if (len < 4 || len != f.length - 4) return REFUSED;
                configured = true;
                return DONE;
            case 0x00: // command
            case 0xFD: // display frame
                return configured && len > 0 && len == f.length - 4 ? DONE : REFUSED;
            case 0x01: // data pair: len1 data1 len2 data2
                return configured && len > 0 && len + 5 <= f.length && (f[len + 4] & 0xFF) == f.length - len - 5 ? DONE : REFUSED;
            default:
                return REFUSED;
        }
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    @Override
    public int connect(int handle, int technology) {
        return 0;
    }

    @Override
    public int setTimeout(int technology, int timeout) {
        return 0;
    }

    @Override
    public int getMaxTransceiveLength(int technology) {
        return 253;
    }
}

/*
 * Loads one track, either from the bundled maps.dat (indices below 19, with fixed names and
 * classes) or from the "Maps" record store, then sets sector hazard tables by track class.
 * trackPoints is a flat short array in which point d owns words 7 + 3d to 9 + 3d. The editing
 * methods insert and remove points and adjust the corner and speed words, and save writes the
 * track back as a record.
 */
import java.io.InputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class TrackData {

    public int trackIndex;
    public short[] trackPoints;
    public String trackName;
    public byte[] sectorWidths;
    public byte[] sectorOffsets;
    public boolean[] sectorMirrored;
    public byte sectorCount;
    public byte surfaceType;
    public byte trackClass;
    /**
     * Indices from this value up are records in the Maps store, taken in enumeration order.
     */
    public final byte trackCount = 19;
    /**
     * Stays 0 until the track is loaded from or saved to the record store.
     */
    public int recordId = 0;
    public short pointCount = 11;
    public short maxLeftBound;
    public short maxRightBound;
    public short[] trackParams;
    public String[] trackNames = {
            "BAHRAIN",
            "BARCELONA",
            "BUDAPEST",
            "HOCKENHEIM",
            "IMOLA",
            "INDIANAPOLIS",
            "INTER LAGOZ",
            "ISTANBUL",
            "MANGY COURS",
            "MELBOURNE",
            "MONACO",
            "MONTREAL",
            "MONZA",
            "NURBURGRING",
            "SEPANG",
            "SHANGAI",
            "SILVERSTONE",
            "SPA",
            "SUZUKA"
    };
    /**
     * Class of each built-in track, in trackNames order.
     */
    public byte[] trackTypes = {2, 1, 2, 0, 1, 3, 2, 1, 1, 2, 3, 0, 1, 2, 1, 1, 1, 2, 3};

    public TrackData(int index) {
        this.trackIndex = index;
        // built-in tracks come from maps.dat, the others from the "Maps" record store
        if (index < this.trackCount) {
            byte[] buf = new byte[2];
            this.trackName = this.trackNames[index];
            this.trackClass = this.trackTypes[index];
            try {
                InputStream is = this.getClass().getResourceAsStream("maps.dat");
                // maps.dat holds one block per track: a little-endian word count followed by that
                // many 16-bit words. Earlier blocks are skipped two bytes at a time.
                for (int i = 0; i < index; i++) {
                    is.read(buf, 0, 2);
                    short wordCount = (short) (((buf[1] & 0xFF) << 8) + (buf[0] & 0xFF));
                    for (int j = 0; j < wordCount; j++) {
                        is.read(buf, 0, 2);
                    }
                }
                is.read(buf, 0, 2);
                short wordCount = (short) (((buf[1] & 0xFF) << 8) + (buf[0] & 0xFF));
                byte[] raw = new byte[wordCount * 2];
                is.read(raw, 0, wordCount * 2);
                this.trackPoints = new short[wordCount];
                this.pointCount = wordCount;
                for (int i2 = 0; i2 < wordCount; i2++) {
                    this.trackPoints[i2] = (short) (((raw[i2 * 2 + 1] & 0xFF) << 8) + (raw[i2 * 2] & 0xFF));
                }
                is.close();
            } catch (Exception ex) {
            }
        } else {
            try {
                RecordStore rs = RecordStore.openRecordStore("Maps", true);
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                // Example: with 2 stored records, index 20 loads the second record and index 21 is
                // a new track.
                if (index - this.trackCount != rs.getNumRecords()) {
                    for (int j2 = 0; j2 < index - this.trackCount; j2++) {
                        re.nextRecordId();
                    }
                    this.recordId = re.nextRecordId();
                    byte[] raw2 = rs.getRecord(this.recordId);
                    this.trackName = new String(raw2, 1, raw2[0]);
                    int offset = 1 + raw2[0];
                    // These words are big-endian, matching writeShort, unlike maps.dat.
                    this.pointCount = readShort(offset, raw2);
                    offset += 2;
                    this.trackPoints = new short[this.pointCount];
                    for (int k = 0; k < this.pointCount; k++) {
                        this.trackPoints[k] = readShort(offset, raw2);
                        offset += 2;
                    }
                    this.trackClass = raw2[offset];
                } else {
                    // one past the stored tracks: a new, empty track
                    this.trackPoints = new short[]{0x000F, 0, 0, 0, 200, 0, 0, 100, 0, 0, -1};
                    this.trackName = "UNTITLED";
                    this.trackClass = 0;
                }
                rs.closeRecordStore();
            } catch (Exception ex2) {
            }
        }
        // The class fixes the surface type and the per-sector hazard band widths, offsets and
        // mirroring that Racer.hitsHazard reads.
        switch (this.trackClass) {
            case 0: {
                this.surfaceType = 0;
                this.sectorCount = 3;
                this.sectorMirrored = new boolean[]{false, false, true};
                this.sectorWidths = new byte[]{13, 33, 14};
                this.sectorOffsets = new byte[]{-4, -16, -7};
                this.trackParams = new short[]{-1, 1602};
                this.maxLeftBound = 4095;
                this.maxRightBound = 4095;
                break;
            }
            case 1: {
                this.surfaceType = 1;
                this.sectorCount = 3;
                this.sectorMirrored = new boolean[]{false, true, true};
                this.sectorWidths = new byte[]{13, 23, 14};
                this.sectorOffsets = new byte[]{-7, -11, -7};
                this.trackParams = new short[]{-2428, 288};
                this.maxLeftBound = 1911;
                this.maxRightBound = 1365;
                break;
            }
            case 2: {
                this.surfaceType = 2;
                this.sectorCount = 3;
                this.sectorMirrored = new boolean[]{false, false, true};
                this.sectorWidths = new byte[]{18, 18, 14};
                this.sectorOffsets = new byte[]{-9, -9, -7};
                this.trackParams = new short[]{-894, 528};
                this.maxLeftBound = 4059;
                this.maxRightBound = 3952;
                break;
            }
            case 3: {
                this.surfaceType = 3;
                this.sectorCount = 4;
                this.sectorMirrored = new boolean[]{true, false, false, true};
                this.sectorWidths = new byte[]{4, 24, 1, 14};
                this.sectorOffsets = new byte[]{7, -12, 0, -7};
                this.trackParams = new short[]{-3996, 33};
                this.maxLeftBound = 0;
                this.maxRightBound = 0;
                break;
            }
        }
    }

    // record layout: name length, name bytes, point count, points, track class
    public void save() {
        // 1 length byte + name + 2 count bytes + 2 per word + 1 class byte; a 5-letter name with
        // 11 words needs 31 bytes.
        int length = 4 + this.trackName.length() + this.pointCount * 2;
        byte[] buffer = new byte[length];
        buffer[0] = (byte) this.trackName.length();
        int pos = 1;
        byte[] bytes = this.trackName.getBytes();
        for (int i = 0; i < this.trackName.length(); i++) {
            buffer[pos++] = bytes[i];
        }
        this.writeShort(this.pointCount, pos, buffer);
        pos += 2;
        for (int i = 0; i < this.pointCount; i++) {
            this.writeShort(this.trackPoints[i], pos, buffer);
            pos += 2;
        }
        buffer[pos] = this.trackClass;
        try {
            RecordStore rs = RecordStore.openRecordStore("Maps", true);
            // Record ids start at 1, so 0 means the track is not in the store yet and is
            // appended; its new id is kept, so saving again replaces that record.
            if (this.recordId == 0) {
                this.recordId = rs.addRecord(buffer, 0, length);
            } else {
                rs.setRecord(this.recordId, buffer, 0, length);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Drops the three words of point d, so removing point 0 removes words 7, 8 and 9.
     */
    public void removePoint(int d) {
        int i = d * 3 + 7;
        short[] a = new short[this.pointCount - 3];
        this.copyRange(this.trackPoints, a, 0, 0, i);
        this.copyRange(this.trackPoints, a, i + 3, i, this.pointCount);
        this.trackPoints = a;
        this.pointCount -= 3;
    }

    /**
     * Adds a point after point d at words 10 + 3d onward, set to 300, 0, 0, and shifts the rest up
     * by three.
     */
    public void insertPoint(int d) {
        int i = d * 3 + 10;
        short[] a = new short[this.pointCount + 3];
        this.copyRange(this.trackPoints, a, 0, 0, i);
        a[i] = 300;
        a[i + 1] = 0;
        a[i + 2] = 0;
        this.copyRange(this.trackPoints, a, i, i + 3, this.pointCount);
        this.trackPoints = a;
        this.pointCount += 3;
    }

    /**
     * High byte first, the order readShort expects.
     */
    public void writeShort(short a, int i, byte[] baa) {
        baa[i] = (byte) ((a & 0xFF00) >> 8);
        baa[i + 1] = (byte) (a & 0xFF);
    }

    /**
     * Copies a1[i..k) into a2 starting at j.
     */
    public void copyRange(short[] a1, short[] a2, int i, int j, int k) {
        for (int index = i, index2 = j; index < k; ++index, ++index2) {
            a2[index2] = a1[index];
        }
    }

    public short readShort(int i, byte[] baa) {
        return (short) (((baa[i] & 0xFF) << 8) + (baa[i + 1] & 0xFF));
    }

    /**
     * From 0, any steer jumps to plus or minus 125 by its sign; otherwise steer is subtracted. A
     * non-zero result inside 7 in size keeps the old value, and one beyond 125 becomes 0: 8 with
     * steer 2 stays 8, and -124 with steer 3 becomes 0.
     */
    public void adjustCorner(int point, int steer) {
        if (steer == 0) {
            return;
        }
        int i = point * 3 + 8;
        short temp = this.trackPoints[i];
        if (this.trackPoints[i] == 0) {
            this.trackPoints[i] = (short) (125 * steer / Math.abs(steer));
        } else {
            this.trackPoints[i] -= steer;
        }
        if (this.trackPoints[i] < 7 && this.trackPoints[i] > -7 && this.trackPoints[i] != 0) {
            this.trackPoints[i] = temp;
        } else if (this.trackPoints[i] < -125 || this.trackPoints[i] > 125) {
            this.trackPoints[i] = 0;
        }
    }

    /**
     * The speed word is never left below 100.
     */
    public void adjustSpeed(int point, int speed) {
        this.trackPoints[point * 3 + 7] += speed;
        if (this.trackPoints[point * 3 + 7] < 100) {
            this.trackPoints[point * 3 + 7] = 100;
        }
    }

    public int getAuxIndex(int point) {
        return point * 3 + 9;
    }
}

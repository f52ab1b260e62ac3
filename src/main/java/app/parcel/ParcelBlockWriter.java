/*
 * Frames parcel data as keyed blocks, each starting with a length int and a key int, and reads
 * those blocks back. writeKey opens a block and backpatches the previous block's length once the
 * next block begins. seekKey walks forward from the read position, using each stored length to
 * jump to the next block. nested() creates a child writer on the same parcel that shares the three
 * AutoHideRunnable objects.
 */
package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import util.AutoHideRunnable;

public final class ParcelBlockWriter extends ParcelWriter {
    public final Parcel parcel;
    public final int start;
    public final int end;
    public final SparseIntArray offsets;
    /**
     * Key most recently opened by writeKey, or -1 before any block has been written.
     */
    public int currentKey;
    /**
     * Key of the block most recently read by seekKey, or -1 before any block has been read.
     */
    public int readKey;
    public int position;
    public final String prefix;

    public ParcelBlockWriter(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new AutoHideRunnable(), new AutoHideRunnable(), new AutoHideRunnable());
    }

    public ParcelBlockWriter(Parcel parcel, int start, int end, String indent, AutoHideRunnable keys, AutoHideRunnable values, AutoHideRunnable types) {
        super(keys, values, types);
        currentKey = -1;
        readKey = -1;
        offsets = new SparseIntArray();
        this.parcel = parcel;
        this.start = start;
        this.end = end;
        position = start;
        prefix = indent;
    }

    @Override
    public final boolean seekKey(int key) {
        while (position < end) {
            if (readKey == key) return true;
            else if (String.valueOf(readKey).compareTo(String.valueOf(key)) > 0) return false;
            Parcel source = parcel;
            source.setDataPosition(position);
            int len = source.readInt();
            readKey = source.readInt();
            position += len;
        }
        return readKey == key;
    }

    @Override
    public final void writeKey(int key) {
        if (currentKey >= 0) {
            int blockStart = offsets.get(currentKey);
            int blockEnd = parcel.dataPosition();
            parcel.setDataPosition(blockStart);
            parcel.writeInt(blockEnd - blockStart);
            parcel.setDataPosition(blockEnd);
        }
        currentKey = key;
        offsets.put(key, parcel.dataPosition());
        parcel.writeInt(0);
        parcel.writeInt(key);
    }

    @Override
    public final ParcelBlockWriter nested() {
        Parcel out = parcel;
        int nestedStart = out.dataPosition();
        int readPosition = position;
        int nestedEnd = readPosition == start ? end : readPosition;
        String nestedIndent = prefix + "  ";
        AutoHideRunnable sharedValues = values;
        AutoHideRunnable sharedTypes = types;
        return new ParcelBlockWriter(out, nestedStart, nestedEnd, nestedIndent, keys, sharedValues, sharedTypes);
    }
}

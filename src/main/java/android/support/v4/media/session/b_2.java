package android.support.v4.media.session;

import A0.IntArrayList;

import C.ChunkHeader;

import F.BitReader;
import F.ExtractorInput;

import F0.LogUtil;

import I0.Pair;
import I0.SortableEntry;

import J0.EmptyLists;
import J0.IoUtils;

import N0.SuppressedAccess;

import O.InputBuffer;

import O0.PlatformVersion;

import R0.Transform;

import U0.Randoms;

import W0.IntSpan;

import Y0.StringUtils;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaBrowserCompat$MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.util.concurrent.d_2;
import com.google.common.util.concurrent.o_2;
import com.google.common.util.concurrent.p_2;
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import e.NotificationChecker;
import e.NotificationHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import l.Note;
import l.ParserException;

import o.Assertions;
import o.ObjectUtil;
import o.ParsableByteArray;

import app.car.ui.ImageScraper;

import app.car.ArtRegistry;
import app.car.StreamConfig;

import app.map.TileCache;

public abstract class b_2 {

    /**
     * Cached no-argument constructor of the scale-and-rotate builder, filled by J together with b
     * and c. J skips the lookup once all three are set.
     */
    public static Constructor a;

    /**
     * Cached setRotationDegrees(float) of the same builder, set by J.
     */
    public static Method b;

    /**
     * Cached build() of the builder, looked up last by J, so a non-null value here means a and b
     * were found too.
     */
    public static Method c;

    /**
     * Weak reference to the root view that r measures. When it is unset or the view has been
     * collected, r reports zero views and layers. It is volatile so r sees the latest reference
     * from any thread.
     */
    public static volatile WeakReference d;

    public static volatile boolean e_3;

    public static Boolean f;

    /**
     * Greatest common divisor of two non-negative values (binary algorithm).
     */
    public static long B(long first, long second) {
        // Both inputs are checked before any work is done.
        IoUtils.checkNonNegative("a", first);
        IoUtils.checkNonNegative("b", second);
        // The gcd with zero is the other value. This early return also keeps numberOfTrailingZeros
        // away from zero, where it would give 64.
        if (first == 0L) {
            return second;
        }
        if (second == 0L) {
            return first;
        }
        // Common factors of two are stripped here and restored at the end as the smaller of the
        // two shift counts.
        int firstShift = Long.numberOfTrailingZeros(first);
        long left = first >> firstShift;
        int secondShift = Long.numberOfTrailingZeros(second);
        long minDelta;
        long absDelta;
        // Each round replaces the larger odd value with the odd part of the difference, until both
        // values meet. Example with 12 and 18: left is 3 and right is 9. delta is -6, so right
        // becomes 3 and left becomes 6 >> 1 = 3, and the loop ends. 3 << min(2, 1) then gives 6.
        for (long right = second >> secondShift; left != right; right += minDelta,
                left = absDelta >> Long.numberOfTrailingZeros(absDelta)) {
            long delta = left - right;
            // Branch-free minimum: delta >> 63 is all ones when delta is negative, so minDelta is
            // delta when negative and zero otherwise. absDelta is then the absolute difference,
            // and right += minDelta turns right into the smaller of the pair.
            minDelta = delta >> 63 & delta;
            absDelta = delta - minDelta - minDelta;
        }
        return left << Math.min(firstShift, secondShift);
    }

    /**
     * Converts a Gregorian date to the tabular Islamic calendar by way of the Julian day number.
     */
    public static SortableEntry C(Calendar calendar) {
        // Calendar fields 1, 2 and 5 are YEAR, zero-based MONTH and DAY_OF_MONTH, hence the +1 on
        // the month.
        int year = calendar.get(1);
        int month = calendar.get(2) + 1;
        int day = calendar.get(5);
        // monthShift is 1 for January and February and 0 otherwise, so years are counted from
        // March and the leap day falls at their end. All divisions are integer divisions and rely
        // on positive intermediate values.
        int monthShift = (14 - month) / 12;
        int shiftedYear = year + 4800 - monthShift;
        int days = shiftedYear * 365 + (((monthShift * 12 + month - 3) * 153 + 2) / 5 + day);
        int daysWithLeaps = shiftedYear / 4 + days - shiftedYear / 100;
        // julianDay adds the leap days of every fourth year, less the centuries, plus every fourth
        // century.
        int julianDay = shiftedYear / 400 + daysWithLeaps;
        // From here the day count is split into whole thirty-year cycles and a day within the
        // cycle. The next steps break that day down further. The result's year comes from cycle
        // and yearInCycle, followed by lunarMonth and lunarDay.
        int cycle = (julianDay - 1969854) / 10631;
        int dayInCycle = julianDay - 1969853 - cycle * 10631 + 354;
        int lateFactor = (10985 - dayInCycle) / 5316;
        int lateYears = dayInCycle * 50 / 17719 * lateFactor;
        int earlyFactor = dayInCycle / 5670;
        int yearInCycle = dayInCycle * 43 / 15238 * earlyFactor + lateYears;
        int lateYearFactor = (30 - yearInCycle) / 15;
        int remainingDays = dayInCycle - yearInCycle * 17719 / 50 * lateYearFactor;
        int earlyYearFactor = yearInCycle / 16;
        int dayOfYear = remainingDays - yearInCycle * 15238 / 43 * earlyYearFactor + 29;
        int lunarMonth = dayOfYear * 24 / 709;
        int lunarDay = dayOfYear - lunarMonth * 709 / 24;
        return new SortableEntry(cycle * 30 + yearInCycle - 30, lunarMonth, lunarDay);
    }

    /**
     * Lenient formatting: each %s takes the next argument, and arguments left without a
     * placeholder are appended in square brackets, so a mismatch never throws. Example: D("%s of
     * %s", 3) gives "3 of %s", while D("x=%s", 1, 2) gives "x=1 [2]".
     */
    public static String D(String template, Object... args) {
        int argIndex = 0;
        // The args array is overwritten in place with each argument's string form, so the caller's
        // array changes.
        for (int index = 0; index < args.length; index++) {
            Object arg = args[index];
            if (arg == null) {
                arg = "null";
            } else {
                try {
                    arg = arg.toString();
                } catch (Exception e) {
                    String objectName = arg.getClass().getName() + "@"
                            + Integer.toHexString(System.identityHashCode(arg));
                    Logger.getLogger("com.google.common.base.Strings")
                            .log(Level.WARNING, "Exception during lenientFormat for " + objectName, e);
                    arg = "<" + objectName + " threw " + e.getClass().getName() + ">";
                }
            }
            args[index] = arg;
        }
        int length = template.length();
        // Sixteen characters per argument is only a size guess; the builder grows if needed.
        int capacity = args.length * 16 + length;
        StringBuilder builder = new StringBuilder(capacity);
        int templateStart = 0;
        for (; argIndex < args.length; argIndex++) {
            int placeholderStart = template.indexOf("%s", templateStart);
            if (placeholderStart == -1) {
                break;
            }
            builder.append(template, templateStart, placeholderStart);
            builder.append(args[argIndex]);
            templateStart = placeholderStart + 2;
        }
        // The template text after the last used placeholder is copied even when the loop stopped
        // early.
        builder.append(template, templateStart, template.length());
        if (argIndex < args.length) {
            builder.append(" [");
            builder.append(args[argIndex]);
            for (int rest = argIndex + 1; rest < args.length; rest++) {
                builder.append(", ");
                builder.append(args[rest]);
            }
            builder.append(']');
        }
        return builder.toString();
    }

    /**
     * On API 21 and 22, media items and descriptions are passed on as fresh copies.
     */
    public static Object E(Parcelable parcelable) {
        // Outside API 21 and 22, or for any other Parcelable type, the same object is returned
        // untouched.
        int sdkInt = ObjectUtil.sdkInt;
        if (sdkInt >= 21 && sdkInt < 23) {
            if (parcelable instanceof MediaBrowserCompat$MediaItem) {
                MediaBrowserCompat$MediaItem item = (MediaBrowserCompat$MediaItem) parcelable;
                MediaDescriptionCompat description = item.h;
                MediaDescriptionCompat newDescription = new MediaDescriptionCompat(description.g, description.h,
                        description.i, description.j, description.k, description.l, description.m, description.n);
                // The item is rebuilt around the new description, with its remaining field passed
                // through unchanged.
                return new MediaBrowserCompat$MediaItem(newDescription, item.g);
            }
            if (parcelable instanceof MediaDescriptionCompat) {
                MediaDescriptionCompat description = (MediaDescriptionCompat) parcelable;
                return new MediaDescriptionCompat(description.g, description.h, description.i, description.j,
                        description.k, description.l, description.m, description.n);
            }
        }
        return parcelable;
    }

    /**
     * Returns either a "file:" URI or a bare asset name, the two forms H accepts. It returns null
     * when the slot has no stored picture and no default at that index.
     */
    public static String F(ContextWrapper context, int slot) {
        try {
            // A picture saved for this slot on the device is used through a "file:" URI.
            File custom = x(context, slot);
            if (custom.exists()) {
                return "file:" + custom.getPath();
            }
            // If not, use one of the bundled default pictures.
            String[] defaults = context.getAssets().list("startshow");
            // A null listing is treated as empty, so the method ends in null rather than failing.
            if (defaults == null) {
                defaults = new String[0];
            }
            if (defaults.length != 0) {
                defaults = Arrays.copyOf(defaults, defaults.length);
                if (defaults.length > 1) {
                    // Sorting makes a slot number pick the same default picture whatever order
                    // list returns the names in.
                    Arrays.sort(defaults);
                }
            }
            // Example: with three defaults, slots 0 to 2 map to the sorted names, and slot 3 or -1
            // yields null.
            return slot >= 0 && slot < defaults.length ? defaults[slot] : null;
        } catch (Throwable thrown) {
            // Any failure, checked or not, is rethrown unchanged through sneakyThrow, even though
            // the method declares none.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Picks a random value from the span's inclusive range.
     */
    public static final int G(IntSpan range) {
        if (range.isEmpty()) {
            throw new IllegalArgumentException("Cannot get random in empty range: " + range);
        }
        int first = range.first;
        int last = range.last;
        // The upper end is raised by one to act as an exclusive bound. That would overflow at
        // Integer.MAX_VALUE, so in that case the lower end is lowered instead and one is added
        // back to the result.
        if (last < Integer.MAX_VALUE) {
            last++;
            return Randoms.defaultRandom.nextIntInRange(first, last);
        }
        if (first > Integer.MIN_VALUE) {
            first--;
            return Randoms.defaultRandom.nextIntInRange(first, last) + 1;
        }
        // Reached only when the span covers every int, where any nextInt value is in range.
        return Randoms.defaultRandom.nextInt();
    }

    /**
     * Counterpart of F: a "file:" prefix is stripped and the rest is opened as a file path, and
     * anything else is opened as an asset inside startshow. The caller owns the stream and must
     * close it.
     */
    public static InputStream H(Context context, String uri) throws IOException {
        boolean isFile = uri.startsWith("file:");
        return isFile ? new FileInputStream(new File(uri.substring("file:".length())))
                : context.getAssets().open("startshow/".concat(uri));
    }

    /**
     * Decodes a picture in two passes. The first reads only its size; the second decodes at the
     * power-of-two reduction that keeps the width at or above the requested width.
     */
    public static Bitmap I(Context context, String name, int width) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            int sampleSize = 1;
            options.inJustDecodeBounds = true;
            // The bounds pass consumes this stream, so a second one is opened for the real decode.
            InputStream stream = H(context, name);
            try {
                BitmapFactory.decodeStream(stream, null, options);
            } catch (Throwable thrown) {
                // On failure, n closes the stream and records any close failure as suppressed on
                // the original error before it is rethrown.
                n(stream, thrown);
                throw thrown;
            }
            stream.close();
            // The sample size doubles while the reduced width stays at or above the target.
            // Example: outWidth 4000 and width 1000 try 2 (2000) and 4 (1000), then stop at 8
            // (500), so decoding uses sample size 4.
            while (true) {
                int outWidth = options.outWidth;
                int nextSampleSize = sampleSize * 2;
                if (outWidth / nextSampleSize < width) {
                    break;
                }
                sampleSize = nextSampleSize;
            }
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = sampleSize;
            // The pixel format comes from the shared stream configuration rather than the decoder
            // default.
            decodeOptions.inPreferredConfig = StreamConfig.bitmapConfig;
            InputStream decodeStream = H(context, name);
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(decodeStream, null, decodeOptions);
            } catch (Throwable thrown) {
                n(decodeStream, thrown);
                throw thrown;
            }
            decodeStream.close();
            return bitmap;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Looks up the scale and rotation builder {@link Constructor} and {@link Method}s if that hasn't been done yet.
     */
    public static void J() throws ClassNotFoundException, NoSuchMethodException {
        // Later calls return at once. If a lookup throws, the fields already found stay set, and
        // the next call repeats the whole lookup because c is still null.
        if (a != null && b != null && b_2.c != null) {
            return;
        }
        Class<?> builderClass =
                Class.forName("androidx.media3.effect.ScaleAndRotateTransformation$Builder");
        a = builderClass.getConstructor();
        b = builderClass.getMethod("setRotationDegrees", float.class);
        b_2.c = builderClass.getMethod("build");
    }

    /**
     * Reads a value with up to two escape steps. The first field is escapePrefixLength bits; if it
     * is all ones, a field of escapeLength1 bits is added; if that is all ones too, a field of
     * escapeLength2 bits is added. Returns -1 whenever too few bits remain for the next field.
     */
    public static int M(BitReader reader, int escapePrefixLength, int escapeLength1, int escapeLength2) {
        // Widths above 31 bits cannot be read into a non-negative int, so they are rejected.
        Assertions.checkArgument(Math.max(Math.max(escapePrefixLength, escapeLength1), escapeLength2) <= 31);
        int maxFirst = (1 << escapePrefixLength) - 1;
        int maxSecond = (1 << escapeLength1) - 1;
        // The three fields at their maximum must sum within int range; this checked add fails up
        // front instead of letting a later sum wrap.
        IoUtils.checkedAdd(IoUtils.checkedAdd(maxFirst, maxSecond), 1 << escapeLength2);
        if (reader.bitsLeft() >= escapePrefixLength) {
            int value = reader.readBits(escapePrefixLength);
            // Example with widths 5, 8 and 16: reading 31 then 10 returns 41, while 31, then 255,
            // then 4 returns 290.
            if (value == maxFirst) {
                if (reader.bitsLeft() < escapeLength1) {
                    return -1;
                }
                int second = reader.readBits(escapeLength1);
                value += second;
                if (second == maxSecond) {
                    if (reader.bitsLeft() < escapeLength2) {
                        return -1;
                    }
                    return reader.readBits(escapeLength2) + value;
                }
            }
            return value;
        }
        return -1;
    }

    /**
     * Copies the reader to end of input in 8192-character chunks. The reader is left open for the
     * caller to close.
     */
    public static final String N(Reader reader) throws IOException {
        StringWriter writer = new StringWriter();
        char[] buffer = new char[8192];
        for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
            writer.write(buffer, 0, read);
        }
        return writer.toString();
    }

    /**
     * Downloads a picture and stores it as the slot's JPEG, the file that F then prefers over the
     * bundled defaults.
     */
    public static void O(Context context, int slot, String url, int targetWidth) throws IOException,
            IllegalAccessException, InvocationTargetException {
        try {
            Bitmap bitmap = ImageScraper.downloadBitmap(url, targetWidth);
            if (bitmap == null) {
                throw new IOException("No picture could be read from that address.");
            }
            File output = x(context, slot);
            File parent = output.getParentFile();
            // Creates the startshow folder on first use; if this fails, the error surfaces when
            // the output stream is opened.
            if (parent != null) {
                parent.mkdirs();
            }
            // Writing to a ".part" file and then renaming means a failed or partial write never
            // replaces the slot's previous picture.
            File temp = new File(output.getPath() + ".part");
            try {
                FileOutputStream stream = new FileOutputStream(temp);
                try {
                    // compress reports an encoding failure by returning false, which is turned
                    // into an IOException here.
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 92, stream)) {
                        throw new IOException("The picture could not be saved.");
                    }
                } catch (Throwable thrown) {
                    n(stream, thrown);
                    throw thrown;
                }
                stream.close();
                if (!temp.renameTo(output)) {
                    throw new IOException("The picture could not be saved.");
                }
            } finally {
                bitmap.recycle();
                temp.delete();
            }
        } catch (Throwable thrown) {
            // Checked failures from the download or file steps are rethrown unchanged through
            // sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Clamps instead of truncating: 3000000000L becomes Integer.MAX_VALUE and -3000000000L becomes
     * Integer.MIN_VALUE.
     */
    public static int P(long value) {
        return value > Integer.MAX_VALUE ? Integer.MAX_VALUE : value < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) value;
    }

    /**
     * Multiplies two values, saturating at the long range on overflow.
     */
    public static long Q(long first, long second) {
        // totalBits adds the leading zeros and leading ones of both values, a measure of how much
        // room the product has in a long.
        int leadingZeros = Long.numberOfLeadingZeros(first);
        int firstBits = Long.numberOfLeadingZeros(~first) + leadingZeros;
        int withSecond = Long.numberOfLeadingZeros(second) + firstBits;
        int totalBits = Long.numberOfLeadingZeros(~second) + withSecond;
        // With more than 65 such bits the product fits in a long, so no check is needed.
        if (totalBits > 65) {
            return first * second;
        }
        // limit is Long.MAX_VALUE when the signs agree. When they differ, the added 1 wraps it to
        // Long.MIN_VALUE, the side the true product lies on.
        long limit = ((first ^ second) >>> 63) + Long.MAX_VALUE;
        // Below 64 bits the product overflows, and Long.MIN_VALUE times a negative value also
        // overflows, so both cases go straight to limit. Note that & binds tighter than | here.
        if (((totalBits < 64 ? 1 : 0) | (second == Long.MIN_VALUE ? 1 : 0) & (first < 0L ? 1 : 0)) == 0) {
            long product = first * second;
            // In the borderline cases the product is kept only if dividing it back by first gives
            // second. Example: 2^40 times 2^40 gives totalBits 46, so Long.MAX_VALUE is returned.
            if (first == 0L || product / first == second) {
                return product;
            }
        }
        return limit;
    }

    /**
     * Skips a fixed 11-bit block, reads two presence flags, and skips 5 more bits if the first is
     * set and 6 more if the second is set.
     */
    public static void R(BitReader reader) {
        reader.skipBits(3);
        reader.skipBits(8);
        boolean firstFlag = reader.readBit();
        boolean secondFlag = reader.readBit();
        if (firstFlag) {
            reader.skipBits(5);
        }
        if (secondFlag) {
            reader.skipBits(6);
        }
    }

    /**
     * Skips a structure whose layout is chosen by a two-bit type. Type 0 is a fixed six bits; the
     * others start with an entry count read by M with widths 5, 8 and 16, plus one.
     */
    public static void S(BitReader reader) {
        int type = reader.readBits(2);
        int angleBits = 6;
        if (type == 0) {
            reader.skipBits(6);
            return;
        }
        int offsetBits = 5;
        int count = M(reader, 5, 8, 16) + 1;
        if (type == 1) {
            // Each type 1 entry is a fixed 7 bits.
            reader.skipBits(count * 7);
            return;
        }
        // Any type other than 0, 1 and 2 stops right after the count.
        if (type == 2) {
            // If this flag is set, 7-bit and 8-bit fields are used at face value. If it is clear,
            // 5-bit and 6-bit fields are used, with their values multiplied by five.
            boolean wide = reader.readBit();
            int factor;
            if (wide) {
                factor = 1;
            } else {
                factor = 5;
            }
            if (wide) {
                offsetBits = 7;
            }
            if (wide) {
                angleBits = 8;
            }
            for (int index = 0; index < count; index++) {
                int angle;
                if (reader.readBit()) {
                    reader.skipBits(7);
                    angle = 0;
                } else {
                    if (reader.readBits(2) == 3 && reader.readBits(offsetBits) * factor != 0) {
                        reader.skipBit();
                    }
                    // The decoded angle decides what follows: a value other than 0 or 180 is
                    // followed by one extra bit here.
                    angle = reader.readBits(angleBits) * factor;
                    if (angle != 0 && angle != 180) {
                        reader.skipBit();
                    }
                    reader.skipBit();
                }
                if (angle != 0 && angle != 180 && reader.readBit()) {
                    index++;
                }
            }
        }
    }

    /**
     * Walks chunk headers from the current position, skipping every chunk with another id, and
     * returns the first header whose id matches.
     */
    public static ChunkHeader T(int chunkId, ExtractorInput input, ParsableByteArray scratch) throws ParserException {
        ChunkHeader header = ChunkHeader.peek(input, scratch);
        int id;
        while (true) {
            id = header.id;
            if (id == chunkId) {
                return header;
            }
            LogUtil.logWithValue(id, "Ignoring unknown WAV chunk: ", "WavHeaderReader");
            long size = header.size;
            // Chunks are padded to an even size.
            long bytesToSkip = 8L + size;
            if (size % 2L != 0L) {
                bytesToSkip = 9L + size;
            }
            // skipFully takes an int, so a skip beyond Integer.MAX_VALUE ends the search with a
            // malformed-container error naming the chunk id.
            if (bytesToSkip > 2147483647L) {
                break;
            }
            input.skipFully((int) bytesToSkip);
            header = ChunkHeader.peek(input, scratch);
        }
        throw ParserException.malformedContainer("Chunk is too large (~2GB+) to skip; id: " + id);
    }

    public static int[] U(Collection collection) {
        if (collection instanceof IntArrayList) {
            IntArrayList list = (IntArrayList) collection;
            // For an IntArrayList, only its live start-to-end range of the backing array is
            // copied.
            return Arrays.copyOfRange(list.array, list.start, list.end);
        }
        Object[] boxed = collection.toArray();
        int length = boxed.length;
        int[] values = new int[length];
        for (int index = 0; index < length; index++) {
            // Other elements are unboxed through Number.intValue, so longs and doubles are
            // narrowed; a null element raises NullPointerException.
            values[index] = ((Number) boxed[index]).intValue();
        }
        return values;
    }

    /**
     * Empties the tile memory of every live TileCache.
     */
    public static void V() {
        WeakHashMap instances = TileCache.instances;
        List caches;
        synchronized (instances) {
            // The key set is copied while holding the map's lock and the evictions run afterwards.
            // This keeps eviction outside the lock, and a cache registered meanwhile cannot
            // disturb the loop.
            caches = new ArrayList<>(instances.keySet());
        }
        for (TileCache cache : (List<TileCache>) caches) {
            cache.tiles.evictAll();
        }
    }

    public static Bundle W(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        // The class loader has to be set before the first access unparcels the data; otherwise
        // this code's Parcelable classes could not be found.
        bundle.setClassLoader(b_2.class.getClassLoader());
        try {
            // Forces the bundle to unparcel its contents.
            bundle.isEmpty();
            return bundle;
        } catch (BadParcelableException e) {
            Log.e("MediaSessionCompat", "Could not unparcel the data.");
            return null;
        }
    }

    /**
     * Runs a garbage collection and returns the used heap in MiB.
     */
    public static long X() {
        Runtime runtime = Runtime.getRuntime();
        // Requesting a collection first makes the figure lean toward live data; the request is
        // only a hint to the runtime.
        runtime.gc();
        return (runtime.totalMemory() - runtime.freeMemory()) / 1048576;
    }

    /**
     * Longitude to world pixel x at the given zoom, with 256-pixel tiles.
     */
    public static double Y(double longitude, int zoom) {
        // Example: longitude 0 at zoom 1 gives 2 × 256 × 0.5 = 256, the middle of a 512-pixel
        // world.
        return Math.pow(2.0, zoom) * 256 * ((longitude + 180.0) / 360.0);
    }

    /**
     * Latitude to world pixel y at the given zoom (Web Mercator), with 256-pixel tiles.
     */
    public static double Z(double latitude, int zoom) {
        // Clamping to about ±85.05 degrees keeps the logarithm finite and the world square.
        // Example: latitude 0 at zoom 0 gives normalized 0.5 and y = 128; y grows southward.
        double radians = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude)));
        double one = 1;
        double tan = Math.tan(radians);
        double normalized = (one - Math.log(one / Math.cos(radians) + tan) / 3.141592653589793) / 2;
        return Math.pow(2.0, zoom) * 256 * normalized;
    }

    /**
     * Reads a nullable Parcelable written behind an int marker: zero means null, and anything else
     * means the object follows and the creator builds it.
     */
    public static Object a(Parcel parcel, Parcelable.Creator creator) {
        if (parcel.readInt() != 0) {
            return creator.createFromParcel(parcel);
        }
        return null;
    }

    /**
     * Appends one element to a builder. A given transform's result takes precedence; otherwise
     * CharSequences are appended directly (null as the text "null"), a Character as one char, and
     * anything else through String.valueOf.
     */
    public static void b(StringBuilder builder, Object value, Transform transform) throws IOException {
        if (transform != null) {
            builder.append((CharSequence) transform.apply(value));
            return;
        }
        if (value == null || value instanceof CharSequence) {
            builder.append((CharSequence) value);
            return;
        }
        if (value instanceof Character) {
            builder.append(((Character) value).charValue());
            return;
        }
        builder.append((CharSequence) String.valueOf(value));
    }

    /**
     * No values give the shared empty list; otherwise the list is an IntArrayList spanning the
     * whole array.
     */
    public static List c(int... values) {
        if (values.length == 0) {
            return Collections.EMPTY_LIST;
        }
        return new IntArrayList(values, 0, values.length);
    }

    /**
     * Lists attached USB serial devices as pairs of a display label and a vendor:product id. The
     * list is empty when there is no USB service.
     */
    public static List d(Context context) {
        Object service = context.getSystemService("usb");
        UsbManager manager;
        if (service instanceof UsbManager) {
            manager = (UsbManager) service;
        } else {
            manager = null;
        }
        List ports = EmptyLists.INSTANCE;
        if (manager == null) {
            return ports;
        }
        try {
            ArrayList drivers = v(manager);
            ArrayList entries = new ArrayList<>(drivers.size());
            for (UsbSerialDriver driver : (ArrayList<UsbSerialDriver>) drivers) {
                UsbDevice device = driver.getDevice();
                String manufacturerName;
                // The name getters can throw; each failure just drops that part of the label.
                try {
                    manufacturerName = device.getManufacturerName();
                } catch (Throwable e) {
                    manufacturerName = null;
                }
                String productName;
                try {
                    productName = device.getProductName();
                } catch (Throwable e) {
                    productName = null;
                }
                ArrayList<String> parts = new ArrayList<>();
                if (manufacturerName != null) {
                    parts.add(manufacturerName);
                }
                if (productName != null) {
                    parts.add(productName);
                }
                String label = TextUtils.join(" ", parts);
                // With no usable names, the driver class name is used without its 12-character
                // "SerialDriver" suffix, so CdcAcmSerialDriver becomes CdcAcm.
                if (StringUtils.isBlank(label)) {
                    label = driver.getClass().getSimpleName();
                    if (label.endsWith("SerialDriver")) {
                        label = label.substring(0, label.length() - 12);
                    }
                }
                // Each id is four uppercase hex digits, so vendor 0xabc and product 0x12 give
                // "0ABC:0012".
                String ids = String.format("%04X:%04X", device.getVendorId(), device.getProductId());
                entries.add(new Pair(label, ids));
            }
            // The entries replace the empty default only after every device is processed, so a
            // failure midway returns nothing rather than a partial list.
            ports = entries;
        } catch (Exception e) {
            // Devices that cannot be listed leave the list empty.
        }
        return ports;
    }

    /**
     * Produces lowercase hex, two digits per byte. A Byte is formatted by its unsigned bits, so
     * {10, -1} gives "0aff".
     */
    public static String e(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (int index = 0; index < bytes.length; index++) {
            builder.append(String.format("%02x", Byte.valueOf(bytes[index])));
        }
        return builder.toString();
    }

    /**
     * Checks for a RIFF or RF64 container holding WAVE data.
     */
    public static boolean i(ExtractorInput input) {
        ParsableByteArray scratch = new ParsableByteArray(8);
        // The first header is only peeked, and its id must be one of the two accepted container
        // values.
        int id = ChunkHeader.peek(input, scratch).id;
        if (id != 1380533830 && id != 1380333108) {
            return false;
        }
        // The four bytes after the header hold the form type and are peeked into the same scratch
        // array, then read from position 0.
        input.peekFully(scratch.data, 0, 4, false);
        scratch.setPosition(0);
        int formType = scratch.readInt();
        if (formType != 1463899717) {
            Assertions.warn("WavHeaderReader", "Unsupported form type: " + formType);
            return false;
        }
        return true;
    }

    public static int j(ContextWrapper wrapper) {
        if (Build.VERSION.SDK_INT < 33
                && TextUtils.equals("android.permission.POST_NOTIFICATIONS", "android.permission.ACCESS_FINE_LOCATION")) {
            if (NotificationChecker.areEnabled(new NotificationHelper(wrapper).manager)) {
                return 0;
            }
            return -1;
        }
        // Returns the permission check for the app's own process and user: zero when granted, -1
        // when denied.
        return wrapper.checkPermission("android.permission.ACCESS_FINE_LOCATION", android.os.Process.myPid(),
                android.os.Process.myUid());
    }

    /**
     * Size and step must both be positive. When the two values are equal the message names only
     * size; otherwise it names both.
     */
    public static final void k(int size, int step) {
        if (size <= 0 || step <= 0) {
            final String message = size != step
                    ? "Both size " + size + " and step " + step + " must be greater than zero."
                    : "size " + size + " must be greater than zero.";
            throw new IllegalArgumentException(message.toString());
        }
    }

    public static long l(long first, long second) {
        long sum = first + second;
        // Overflow is only possible when the operands share a sign and the sum's sign differs from
        // it, and the exception is thrown only when both hold. Example: Long.MAX_VALUE plus 1
        // wraps negative and throws.
        if ((((first ^ second) < 0L ? 1 : 0) | ((first ^ sum) >= 0L ? 1 : 0)) == 0) {
            throw new ArithmeticException("overflow: checkedAdd(" + first + ", " + second + ")");
        }
        return sum;
    }

    /**
     * Fails with "Out of range" when the value changes under the cast, for example 2^31.
     */
    public static int m(long value) {
        int result = (int) value;
        IoUtils.checkArgument(result == value, "Out of range: %s", value);
        return result;
    }

    /**
     * Closes a resource after a block ends. With no pending cause, a close failure propagates.
     * With a cause, the close failure is attached to it as suppressed, so the original error stays
     * the one the caller rethrows.
     */
    public static final void n(Closeable closeable, Throwable cause) throws IOException, IllegalAccessException,
            InvocationTargetException {
        if (closeable != null) {
            if (cause == null) {
                closeable.close();
                return;
            }
            try {
                closeable.close();
                return;
            } catch (Throwable closeFailure) {
                // A throwable cannot suppress itself, so the same object is skipped.
                if (cause != closeFailure) {
                    Integer sdkVersion = PlatformVersion.sdkVersion;
                    // Below API 19 the reflective handle is used if present, and the suppression
                    // is dropped if not.
                    if (sdkVersion != null && sdkVersion.intValue() < 19) {
                        // Throwable.addSuppressed is reached through reflection on older platforms.
                        Method addSuppressed = SuppressedAccess.addSuppressedMethod;
                        if (addSuppressed != null) {
                            addSuppressed.invoke(cause, closeFailure);
                        }
                        return;
                    }
                    cause.addSuppressed(closeFailure);
                }
                return;
            }
        }
    }

    /**
     * Copies a Parcelable by writing it into a fresh Parcel and reading it back with the creator,
     * passing both ends through E.
     */
    public static Parcelable o(Parcelable parcelable, Parcelable.Creator creator) {
        if (parcelable == null) {
            return null;
        }
        Parcelable legacy = (Parcelable) E(parcelable);
        Parcel parcel = Parcel.obtain();
        try {
            legacy.writeToParcel(parcel, 0);
            // The read position must be rewound to zero, or the creator would start after the
            // written data.
            parcel.setDataPosition(0);
            return (Parcelable) E((Parcelable) creator.createFromParcel(parcel));
        } finally {
            // The obtained Parcel is recycled on every path, including when the creator throws.
            parcel.recycle();
        }
    }

    /**
     * An int array is widened into a new long array and a long array is returned as the same
     * object. Anything else, null included, gives null.
     */
    public static long[] p(Serializable serializable) {
        if (serializable instanceof int[]) {
            int[] ints = (int[]) serializable;
            long[] longs = new long[ints.length];
            for (int index = 0; index < ints.length; index++) {
                longs[index] = ints[index];
            }
            return longs;
        }
        if (serializable instanceof long[]) {
            return (long[]) serializable;
        }
        return null;
    }

    /**
     * Counts the view and all views below it.
     */
    public static int q(View view) {
        // A plain view counts as one; a group counts itself plus its children's totals, so the
        // recursion depth follows the hierarchy depth.
        int count = 1;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();
            int childViews = 0;
            for (int index = 0; index < childCount; index++) {
                View child = group.getChildAt(index);
                childViews += q(child);
            }
            count = 1 + childViews;
        }
        return count;
    }

    /**
     * Builds a one-line diagnostic of the root hierarchy's view count, the root's direct children,
     * the total cached tiles, the art registry size and the active thread estimate.
     */
    public static String r() {
        Reference rootRef = d;
        ViewGroup group = null;
        View root;
        if (rootRef != null) {
            root = (View) rootRef.get();
        } else {
            root = null;
        }
        int tiles = 0;
        int views = root != null ? q(root) : 0;
        if (root instanceof ViewGroup) {
            group = (ViewGroup) root;
        }
        int layers = group != null ? group.getChildCount() : 0;
        WeakHashMap instances = TileCache.instances;
        List caches;
        // Same snapshot-under-lock pattern as V, so the tile sizes are summed without holding the
        // map's lock.
        synchronized (instances) {
            caches = new ArrayList<>(instances.keySet());
        }
        for (TileCache cache : (List<TileCache>) caches) {
            tiles += cache.tiles.size();
        }
        return "views " + views + ", window layers " + layers + ", tiles " + tiles + ", art " + ArtRegistry.entries.size()
                + ", threads " + Thread.activeCount();
    }

    /**
     * Starts from Java's truncating quotient and moves one step away from zero when the mode calls
     * for it. A zero divisor throws ArithmeticException at the division.
     */
    public static long u(long dividend, long divisor, RoundingMode mode) {
        Objects.requireNonNull(mode);
        long quotient = dividend / divisor;
        long remainder = dividend - divisor * quotient;
        if (remainder != 0L) {
            // sign, taken from the XOR of the operand signs, is +1 for a positive exact quotient
            // and -1 for a negative one. It is the direction of the one-step adjustment.
            int sign = (int) ((dividend ^ divisor) >> 63) | 1;
            switch (mode) {
                case UNNECESSARY:
                    if (remainder != 0L) {
                        throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
                    }
                    return quotient;
                case DOWN:
                    return quotient;
                // Example: -7 / 2 gives quotient -3 and sign -1, so FLOOR returns -4 while CEILING
                // keeps -3.
                case FLOOR:
                    if (sign < 0) {
                        break;
                    }
                    return quotient;
                case UP:
                    break;
                case CEILING:
                    if (sign > 0) {
                        break;
                    }
                    return quotient;
                case HALF_DOWN:
                case HALF_UP:
                case HALF_EVEN:
                    {
                        long absRemainder = Math.abs(remainder);
                        // difference compares the remainder with its distance to the next
                        // multiple: positive means past halfway and zero means exactly half.
                        // Example: 7 / 2 under HALF_EVEN has quotient 3 and difference 0, and
                        // since 3 is odd the result becomes 4.
                        long difference = absRemainder - (Math.abs(divisor) - absRemainder);
                        if (difference == 0L
                                ? mode == RoundingMode.HALF_UP || mode == RoundingMode.HALF_EVEN && (1L & quotient) != 0L
                                : difference > 0L) {
                            break;
                        }
                        return quotient;
                    }
                default:
                    throw new AssertionError();
            }
            return quotient + sign;
        }
        // An exact division returns the quotient in every mode, UNNECESSARY included.
        return quotient;
    }

    /**
     * Finds the known serial drivers and adds a CDC ACM driver for every other device with a
     * communications interface.
     */
    public static ArrayList v(UsbManager manager) {
        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);
        Collection<UsbDevice> devices = manager.getDeviceList().values();
        // A device already claimed by a probed driver, matched by device id, is left out.
        ArrayList<UsbDevice> unclaimed = new ArrayList<>();
        devices:
        for (UsbDevice device : devices) {
            for (UsbSerialDriver driver : drivers) {
                if (driver.getDevice().getDeviceId() == device.getDeviceId()) {
                    continue devices;
                }
            }
            unclaimed.add(device);
        }
        ArrayList<UsbDevice> communicationDevices = new ArrayList<>();
        for (UsbDevice device : unclaimed) {
            int interfaceCount = device.getInterfaceCount();
            for (int index = 0; index < interfaceCount; index++) {
                // Interface class 2 marks a communications interface. One such interface is
                // enough, so the scan stops at the first.
                if (device.getInterface(index).getInterfaceClass() == 2) {
                    communicationDevices.add(device);
                    break;
                }
            }
        }
        ArrayList<UsbSerialDriver> extraDrivers = new ArrayList<>(communicationDevices.size());
        for (UsbDevice device : communicationDevices) {
            extraDrivers.add(new CdcAcmSerialDriver(device));
        }
        // Probed drivers come first, followed by the fallback drivers in device order.
        ArrayList<UsbSerialDriver> allDrivers = new ArrayList<>(drivers.size() + extraDrivers.size());
        allDrivers.addAll(drivers);
        allDrivers.addAll(extraDrivers);
        return allDrivers;
    }

    /**
     * Null-safe equality: the same reference, or two nulls, are equal, and a null first equals
     * only a null second.
     */
    public static boolean w(Object first, Object second) {
        return first == second || first != null && first.equals(second);
    }

    /**
     * For example, slot 2 maps to startshow/slot2.jpg under the app's files directory. The file
     * need not exist yet.
     */
    public static File x(Context context, int slot) {
        return new File(new File(context.getFilesDir(), "startshow"), "slot"+slot+".jpg");
    }

    /**
     * Reads the first four bytes as a big-endian int and ignores any further bytes. Example: {1,
     * 2, 3, 4} gives 0x01020304.
     */
    public static int y(byte[] bytes) {
        int length = bytes.length;
        if (length < 4) {
            throw new IllegalArgumentException(D("array too small: %s < %s", Integer.valueOf(length),
                    Integer.valueOf(4)));
        }
        byte first = bytes[0];
        byte second = bytes[1];
        byte third = bytes[2];
        // The first byte needs no mask because its sign bits are shifted out by << 24. The others
        // are masked with 0xff so negative bytes do not spread ones into the higher bits.
        return bytes[3] & 0xff | (first << 24 | (second & 0xff) << 16 | (third & 0xff) << 8);
    }

    /**
     * The data must start at position zero and be array-backed at offset zero before t is called,
     * so t can use the backing array from index 0.
     */
    public Note s(InputBuffer inputBuffer) {
        ByteBuffer data = inputBuffer.data;
        Objects.requireNonNull(data);
        Assertions.checkArgument(data.position() == 0 && data.hasArray() && data.arrayOffset() == 0);
        return t(inputBuffer, data);
    }

    public abstract o_2 A(p_2 target);

    public abstract void K(o_2 node, o_2 next);

    public abstract void L(o_2 node, Thread thread);

    public abstract boolean f(p_2 target, d_2 expected, d_2 replacement);

    public abstract boolean g(p_2 target, Object expected, Object replacement);

    public abstract boolean h(p_2 target, o_2 expected, o_2 replacement);

    /**
     * Called only through s, after the buffer has passed its position, array and offset checks.
     */
    public abstract Note t(InputBuffer inputBuffer, ByteBuffer data);

    public abstract d_2 z(p_2 target);

    /**
     * Rethrows any throwable without wrapping it. Generic erasure removes the cast at runtime, so
     * checked exceptions escape methods that do not declare them. The RuntimeException return type
     * lets callers write throw sneakyThrow(e) so the compiler sees the path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

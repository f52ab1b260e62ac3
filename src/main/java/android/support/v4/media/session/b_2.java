package android.support.v4.media.session;

import I0.Pair;

import N0.SuppressedAccess;

import O0.PlatformVersion;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.WeakHashMap;

import app.car.ui.ImageScraper;

import app.car.ArtRegistry;
import app.car.StreamConfig;

import app.map.TileCache;

import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public abstract class b_2 {

    /**
     * Weak reference to the root view that memoryDiagnostics measures. When it is unset or the
     * view has been collected, memoryDiagnostics reports zero views and layers. It is volatile so
     * memoryDiagnostics sees the latest reference from any thread.
     */
    public static volatile WeakReference rootView;

    public static volatile boolean lowMemoryDevice;

    public static Boolean f;

    /**
     * Converts a Gregorian date to the tabular Islamic calendar by way of the Julian day number.
     */
    public static Triple hijriDate(Calendar calendar) {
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
        return new Triple(cycle * 30 + yearInCycle - 30, lunarMonth, lunarDay);
    }

    /**
     * Returns either a "file:" URI or a bare asset name, the two forms openSlotPicture accepts. It
     * returns null when the slot has no stored picture and no default at that index.
     */
    public static String slotPictureUri(ContextWrapper context, int slot) {
        try {
            // A picture saved for this slot on the device is used through a "file:" URI.
            File custom = slotPictureFile(context, slot);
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
     * Counterpart of slotPictureUri: a "file:" prefix is stripped and the rest is opened as a file path, and
     * anything else is opened as an asset inside startshow. The caller owns the stream and must
     * close it.
     */
    public static InputStream openSlotPicture(Context context, String uri) throws IOException {
        boolean isFile = uri.startsWith("file:");
        return isFile ? new FileInputStream(new File(uri.substring("file:".length())))
                : context.getAssets().open("startshow/".concat(uri));
    }

    /**
     * Decodes a picture in two passes. The first reads only its size; the second decodes at the
     * power-of-two reduction that keeps the width at or above the requested width.
     */
    public static Bitmap decodeSlotPicture(Context context, String name, int width) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            int sampleSize = 1;
            options.inJustDecodeBounds = true;
            // The bounds pass consumes this stream, so a second one is opened for the real decode.
            InputStream stream = openSlotPicture(context, name);
            try {
                BitmapFactory.decodeStream(stream, null, options);
            } catch (Throwable thrown) {
                // On failure, closeFinally closes the stream and records any close failure as suppressed on
                // the original error before it is rethrown.
                closeFinally(stream, thrown);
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
            InputStream decodeStream = openSlotPicture(context, name);
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(decodeStream, null, decodeOptions);
            } catch (Throwable thrown) {
                closeFinally(decodeStream, thrown);
                throw thrown;
            }
            decodeStream.close();
            return bitmap;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Downloads a picture and stores it as the slot's JPEG, the file that slotPictureUri then prefers over the
     * bundled defaults.
     */
    public static void downloadSlotPicture(Context context, int slot, String url, int targetWidth) throws IOException,
            IllegalAccessException, InvocationTargetException {
        try {
            Bitmap bitmap = ImageScraper.downloadBitmap(url, targetWidth);
            if (bitmap == null) {
                throw new IOException("No picture could be read from that address.");
            }
            File output = slotPictureFile(context, slot);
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
                    closeFinally(stream, thrown);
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
     * Empties the tile memory of every live TileCache.
     */
    public static void clearTileMemory() {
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

    /**
     * Runs a garbage collection and returns the used heap in MiB.
     */
    public static long usedHeapMiB() {
        Runtime runtime = Runtime.getRuntime();
        // Requesting a collection first makes the figure lean toward live data; the request is
        // only a hint to the runtime.
        runtime.gc();
        return (runtime.totalMemory() - runtime.freeMemory()) / 1048576;
    }

    /**
     * Longitude to world pixel x at the given zoom, with 256-pixel tiles.
     */
    public static double worldX(double longitude, int zoom) {
        // Example: longitude 0 at zoom 1 gives 2 × 256 × 0.5 = 256, the middle of a 512-pixel
        // world.
        return Math.pow(2.0, zoom) * 256 * ((longitude + 180.0) / 360.0);
    }

    /**
     * Latitude to world pixel y at the given zoom (Web Mercator), with 256-pixel tiles.
     */
    public static double worldY(double latitude, int zoom) {
        // Clamping to about ±85.05 degrees keeps the logarithm finite and the world square.
        // Example: latitude 0 at zoom 0 gives normalized 0.5 and y = 128; y grows southward.
        double radians = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude)));
        double one = 1;
        double tan = Math.tan(radians);
        double normalized = (one - Math.log(one / Math.cos(radians) + tan) / 3.141592653589793) / 2;
        return Math.pow(2.0, zoom) * 256 * normalized;
    }

    /**
     * Appends one element to a builder. A given transform's result takes precedence; otherwise
     * CharSequences are appended directly (null as the text "null"), a Character as one char, and
     * anything else through String.valueOf.
     */
    public static void appendElement(StringBuilder builder, Object value, Function1 transform) {
        if (transform != null) {
            builder.append((CharSequence) transform.invoke(value));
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
     * Lists attached USB serial devices as pairs of a display label and a vendor:product id. The
     * list is empty when there is no USB service.
     */
    public static List listUsbSerialDevices(Context context) {
        Object service = context.getSystemService("usb");
        UsbManager manager;
        if (service instanceof UsbManager) {
            manager = (UsbManager) service;
        } else {
            manager = null;
        }
        List ports = CollectionsKt.emptyList();
        if (manager == null) {
            return ports;
        }
        try {
            ArrayList drivers = findSerialDrivers(manager);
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
                if (StringsKt.isBlank(label)) {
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
    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (int index = 0; index < bytes.length; index++) {
            builder.append(String.format("%02x", Byte.valueOf(bytes[index])));
        }
        return builder.toString();
    }

    /**
     * Size and step must both be positive. When the two values are equal the message names only
     * size; otherwise it names both.
     */
    public static final void checkWindowSizeStep(int size, int step) {
        if (size <= 0 || step <= 0) {
            final String message = size != step
                    ? "Both size " + size + " and step " + step + " must be greater than zero."
                    : "size " + size + " must be greater than zero.";
            throw new IllegalArgumentException(message.toString());
        }
    }

    /**
     * Closes a resource after a block ends. With no pending cause, a close failure propagates.
     * With a cause, the close failure is attached to it as suppressed, so the original error stays
     * the one the caller rethrows.
     */
    public static final void closeFinally(Closeable closeable, Throwable cause) throws IOException, IllegalAccessException,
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
     * Counts the view and all views below it.
     */
    public static int countViews(View view) {
        // A plain view counts as one; a group counts itself plus its children's totals, so the
        // recursion depth follows the hierarchy depth.
        int count = 1;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();
            int childViews = 0;
            for (int index = 0; index < childCount; index++) {
                View child = group.getChildAt(index);
                childViews += countViews(child);
            }
            count = 1 + childViews;
        }
        return count;
    }

    /**
     * Builds a one-line diagnostic of the root hierarchy's view count, the root's direct children,
     * the total cached tiles, the art registry size and the active thread estimate.
     */
    public static String memoryDiagnostics() {
        Reference rootRef = rootView;
        ViewGroup group = null;
        View root;
        if (rootRef != null) {
            root = (View) rootRef.get();
        } else {
            root = null;
        }
        int tiles = 0;
        int views = root != null ? countViews(root) : 0;
        if (root instanceof ViewGroup) {
            group = (ViewGroup) root;
        }
        int layers = group != null ? group.getChildCount() : 0;
        WeakHashMap instances = TileCache.instances;
        List caches;
        // Same snapshot-under-lock pattern as clearTileMemory, so the tile sizes are summed without
        // holding the map's lock.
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
     * Finds the known serial drivers and adds a CDC ACM driver for every other device with a
     * communications interface.
     */
    public static ArrayList findSerialDrivers(UsbManager manager) {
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
     * For example, slot 2 maps to startshow/slot2.jpg under the app's files directory. The file
     * need not exist yet.
     */
    public static File slotPictureFile(Context context, int slot) {
        return new File(new File(context.getFilesDir(), "startshow"), "slot"+slot+".jpg");
    }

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

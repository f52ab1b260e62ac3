package obd;

import android.os.SystemClock;
import android.support.v4.media.session.b_2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class Elm327Session {
    public final OutputStream outputStream;
    public final InputStream inputStream;
    public final StatusForwarder logger;
    public final StringBuilder buffer;
    public final byte[] readBuffer;
    public boolean initialized = false;
    public boolean verbose = true;
    public String protocol = "";
    public Object supportedPids = SetsKt.emptySet();
    // Running average of the reply time in ms, used to size the first timeouts.
    public double averageReplyMs = 300.0;

    public Elm327Session(InputStream inputStream, OutputStream outputStream, StatusForwarder logger) {
        Intrinsics.checkNotNullParameter(inputStream, "input");
        Intrinsics.checkNotNullParameter(outputStream, "output");
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.logger = logger;
        this.buffer = new StringBuilder();
        this.readBuffer = new byte[1024];
    }

    // Returns the data bytes of the first line answering mode 01 for the given PID, or null.
    public static ArrayList parseObdResponse(String str, int pid) {
        String format = String.format("41%02X", Arrays.copyOf(new Object[]{Integer.valueOf(pid)}, 1));
        for (String str2 : SequencesKt.toList(StringsKt.lineSequence(str))) {
            String upperCase = StringsKt.replace(str2, " ", "", false).toUpperCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
            int index = StringsKt.indexOf(upperCase, format, 0, false);
            if (index >= 0) {
                String substring = upperCase.substring(format.length() + index);
                Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                if (substring.length() != 0 && substring.length() % 2 == 0) {
                    int length = substring.length();
                    boolean allHex = true;
                    for (int i2 = 0; i2 < length; i2++) {
                        if (!StringsKt.contains("0123456789ABCDEF", substring.charAt(i2), false)) {
                            allHex = false;
                        }
                    }
                    if (allHex) {
                        // split the hex digits into two-character pieces
                        b_2.checkWindowSizeStep(2, 2);
                        ArrayList chunks = new ArrayList(length / 2 + (length % 2 == 0 ? 0 : 1));
                        for (int start = 0; start >= 0 && start < length; start += 2) {
                            int end = start + 2;
                            CharSequence chunk = substring.subSequence(start, end >= 0 && end <= length ? end : length);
                            Intrinsics.checkNotNullParameter(chunk, "it");
                            chunks.add(chunk.toString());
                        }
                        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(chunks, 10));
                        Iterator it = chunks.iterator();
                        while (it.hasNext()) {
                            CharsKt.checkRadix(16);
                            arrayList.add(Integer.valueOf(Integer.parseInt((String) it.next(), 16)));
                        }
                        return arrayList;
                    }
                }
            }
        }
        return null;
    }

    public final boolean readSupportedPids() throws IOException, InterruptedException {
        List supportBits = parseObdResponse(sendCommand("0100", 15000L), 0);
        if (supportBits == null) {
            return false;
        }
        LinkedHashSet supported = new LinkedHashSet();
        int base = 0;
        while (supportBits != null && supportBits.size() >= 4) {
            for (int bit = 0; bit < 32; bit++) {
                if (((((Number) supportBits.get(bit / 8)).intValue() >> (7 - (bit % 8))) & 1) == 1) {
                    supported.add(Integer.valueOf(base + bit + 1));
                }
            }
            base += 32;
            if (base > 160 || !supported.contains(Integer.valueOf(base))) {
                break;
            }
            supportBits = parseObdResponse(sendCommand(String.format("01%02X", Arrays.copyOf(new Object[]{Integer.valueOf(base)}, 1)), 3000L), base);
        }
        this.supportedPids = supported;
        this.protocol = StringsKt.trim(sendCommand("ATDPN", 2000L)).toString();
        this.initialized = true;
        return true;
    }

    public final ArrayList queryPid(int pid) throws IOException, InterruptedException {
        String format = String.format("01%02X", Arrays.copyOf(new Object[]{Integer.valueOf(pid)}, 1));
        String sendCommand = sendCommand(format, 3000L);
        ArrayList data = parseObdResponse(sendCommand, pid);
        if (data != null) {
            return data;
        }
        boolean noData = false;
        if (StringsKt.indexOf(sendCommand, "NO DATA", 0, false) >= 0) {
            noData = true;
        }
        StatusForwarder statusForwarder = this.logger;
        if (!noData && StringsKt.indexOf(sendCommand, "UNABLE", 0, false) < 0 && StringsKt.indexOf(sendCommand, "?", 0, false) < 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(format);
            sb.append(" answered: ");
            sb.append(StringsKt.take(StringsKt.replace(sendCommand, "\n", " ", false), 60));
            sb.append(", asking again");
            statusForwarder.invoke(sb.toString());
            String sendCommand2 = sendCommand(format, 3000L);
            ArrayList retryData = parseObdResponse(sendCommand2, pid);
            if (retryData == null) {
                statusForwarder.invoke(format + " answered: " + StringsKt.take(StringsKt.replace(sendCommand2, "\n", " ", false), 60));
            }
            return retryData;
        }
        statusForwarder.invoke(format + " answered: " + StringsKt.take(StringsKt.replace(sendCommand, "\n", " ", false), 60));
        return null;
    }

    // Sends a command and waits for the '>' prompt, retrying with the next timeout when no reply comes.
    public final String sendCommand(String command, long timeoutMs) throws IOException, InterruptedException {
        long firstTimeout = RangesKt.coerceIn((long) (this.averageReplyMs * 4), 500L, 1500L);
        if (firstTimeout > timeoutMs) {
            firstTimeout = timeoutMs;
        }
        long[] timeouts = timeoutMs <= 3000 ? new long[]{firstTimeout, firstTimeout * 2, timeoutMs} : new long[]{timeoutMs, 3000};
        for (int attempt = 0; attempt < timeouts.length; attempt++) {
            long attemptTimeout = timeouts[attempt];
            long attemptStart = SystemClock.elapsedRealtime();
            StringBuilder sb = this.buffer;
            sb.setLength(0);
            long sentAt = SystemClock.elapsedRealtime();
            byte[] bytes = (command + "\r").getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            this.outputStream.write(bytes);
            this.outputStream.flush();
            long deadline = sentAt + attemptTimeout;
            String reply;
            while (true) {
                if (sb.indexOf(">") < 0) {
                    if (SystemClock.elapsedRealtime() <= deadline) {
                        if (this.inputStream.available() <= 0) {
                            Thread.sleep(10L);
                        } else {
                            byte[] bytesRead = this.readBuffer;
                            int read = this.inputStream.read(bytesRead);
                            if (read < 0) {
                                throw new IOException("adapter link closed");
                            }
                            sb.append(new String(bytesRead, 0, read, Charsets.UTF_8));
                        }
                    } else {
                        reply = null;
                        break;
                    }
                } else {
                    int promptAt = sb.indexOf(">");
                    String substring = sb.substring(0, promptAt);
                    Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                    String cleaned = StringsKt.replace(substring, "\u0000", "", false);
                    sb.delete(0, promptAt + 1);
                    if (this.verbose) {
                        this.logger.invoke(command + " -> " + StringsKt.take(StringsKt.replace(StringsKt.replace(StringsKt.trim(cleaned).toString(), "\r", " ", false), "\n", " ", false), 80) + " (" + (SystemClock.elapsedRealtime() - sentAt) + " ms)");
                    }
                    Iterable<String> lines = SequencesKt.toList(StringsKt.lineSequence(cleaned));
                    ArrayList trimmed = new ArrayList(CollectionsKt.collectionSizeOrDefault(lines, 10));
                    for (String line : lines) {
                        trimmed.add(StringsKt.trim(line).toString());
                    }
                    ArrayList answerLines = new ArrayList();
                    for (Object obj : trimmed) {
                        String text = (String) obj;
                        if (text.length() > 0 && !text.equals(command) && !text.equals("SEARCHING...") && !StringsKt.startsWith(text, "#", false)) {
                            answerLines.add(obj);
                        }
                    }
                    reply = CollectionsKt.joinToString(answerLines, "\n", "", "", -1, "...", null);
                    break;
                }
            }
            long attemptMs = SystemClock.elapsedRealtime() - attemptStart;
            if (reply == null) {
                String had = sb.toString();
                Intrinsics.checkNotNullExpressionValue(had, "toString(...)");
                this.logger.invoke("no reply to " + command + " in " + attemptTimeout + " ms (try " + (attempt + 1) + "); had: " + StringsKt.replace(StringsKt.take(had, 60), "\r", " ", false));
            } else if (StringsKt.indexOf(reply, "STOPPED", 0, false) >= 0 && attempt < timeouts.length - 1) {
                this.logger.invoke(command + " was cut off by a late answer (try " + (attempt + 1) + ")");
            } else {
                if (attempt > 0) {
                    this.logger.invoke(command + " answered on try " + (attempt + 1) + " after " + attemptMs + " ms");
                } else if (timeoutMs <= 3000) {
                    this.averageReplyMs = (attemptMs * 0.1d) + (this.averageReplyMs * 0.9d);
                }
                return reply;
            }
        }
        throw new IOException("no reply to ".concat(command));
    }
}

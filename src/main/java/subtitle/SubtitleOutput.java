/*
 * Sits between an extractor and a downstream SampleOutput, and when the format has a subtitle
 * parser it turns raw subtitle samples into encoded cue samples before passing them on. setFormat
 * picks the mode: with no parser every call goes straight through. With a parser, writeData and
 * readData append sample bytes to buffer between readPosition and writePosition, and writeMetadata
 * parses the finished sample, emitting the results through a CueSample. setFormat must run before
 * samples arrive, since writeMetadata needs parser and CueSample checks format.
 */
package subtitle;

import extractor.EncryptionData;
import extractor.SampleOutput;

import java.io.EOFException;

import common.FormatBuilder;
import common.InputReader;
import common.MediaFormat;
import common.MimeTypeUtil;

import util.Asserts;
import util.ByteArrays;
import util.ParsableBytes;

public final class SubtitleOutput implements SampleOutput {
    /**
     * Holds the bytes of samples not yet parsed; the live data lies between readPosition and
     * writePosition.
     */
    public byte[] buffer;
    public final SubtitleParserFactory decoderFactory;

    public final SampleOutput output;
    public final ParsableBytes scratch;
    /**
     * Start of the bytes not yet consumed by a parse; both positions return to 0 whenever
     * everything written has been parsed.
     */
    public int readPosition;
    public int writePosition;
    /**
     * The last format accepted, kept so an equal format keeps the existing parser.
     */
    public MediaFormat format;
    /**
     * A null parser means passthrough mode.
     */
    public SubtitleParser parser;

    public SubtitleOutput(SampleOutput output, SubtitleParserFactory decoderFactory) {
        this.output = output;
        this.decoderFactory = decoderFactory;
        this.readPosition = 0;
        this.writePosition = 0;
        this.buffer = ByteArrays.EMPTY;
        this.scratch = new ParsableBytes();
    }

    @Override
    public final void writeData(ParsableBytes data, int length, int part) {
        if (this.parser == null) {
            this.output.writeData(data, length, part);
        } else {
            // Makes room first, so that length bytes fit after writePosition.
            this.ensureCapacity(length);
            data.readInto(this.writePosition, length, this.buffer);
            this.writePosition += length;
        }
    }

    @Override
    public final int readData(InputReader input, int length, boolean allowEndOfInput) {
        try {
            if (this.parser == null) {
                return this.output.readData(input, length, allowEndOfInput);
            } else {
                this.ensureCapacity(length);
                // read may return fewer bytes than requested; only the count actually read
                // advances writePosition.
                length = input.read(this.buffer, this.writePosition, length);
                // A result of -1 means end of input: it is returned when allowEndOfInput is set,
                // and otherwise becomes an EOFException.
                if (length == -1) {
                    if (allowEndOfInput) {
                        return -1;
                    } else {
                        throw new EOFException();
                    }
                } else {
                    this.writePosition += length;
                    return length;
                }
            }
        } catch (Throwable error) {
            // Passes checked exceptions from read or EOFException through unchanged without
            // declaring them.
            throw rethrow(error);
        }
    }

    @Override
    public final void writeMetadata(long timeUs, int flags, int size, int offset, EncryptionData encryptionData) {
        if (this.parser == null) {
            this.output.writeMetadata(timeUs, flags, size, offset, encryptionData);
        } else {
            Asserts.checkArgument(encryptionData == null, "DRM on subtitles is not supported");
            // The sample ends offset bytes before writePosition. With writePosition 300, offset 20
            // and size 100, start is 180 and end is 280, leaving 20 bytes pending.
            int start = this.writePosition - offset - size;
            this.parser.parse(this.buffer, start, size, ParseOptions.ALL, new CueSample(this, timeUs, flags));
            int end = start + size;
            // Only the trailing offset bytes stay pending; when offset is 0 the buffer empties and
            // both positions reset, so the next sample starts at index 0 with no copy.
            this.readPosition = end;
            if (end == this.writePosition) {
                this.readPosition = 0;
                this.writePosition = 0;
            }

        }
    }

    @Override
    public final void setFormat(MediaFormat newFormat) {
        newFormat.mimeType.getClass();
        String mimeType = newFormat.mimeType;
        Asserts.checkCondition(MimeTypeUtil.getTrackType(mimeType) == 3);
        boolean same = newFormat.equals(this.format);
        SubtitleParserFactory factory = this.decoderFactory;
        // An equal format keeps the current parser. A new one replaces it with a fresh parser, or
        // with null when the factory does not support that format.
        if (!same) {
            this.format = newFormat;
            boolean supported = factory.supportsFormat(newFormat);
            SubtitleParser created = null;
            if (supported) {
                created = factory.create(newFormat);
            }

            this.parser = created;
        }

        SubtitleParser currentParser = this.parser;
        SampleOutput target = this.output;
        if (currentParser == null) {
            target.setFormat(newFormat);
        } else {
            // Downstream sees the cue MIME type with the original type kept as the source, and
            // Long.MAX_VALUE as the offset, which CueSample.accept reads as "add the cue start to
            // the sample time".
            FormatBuilder builder = newFormat.buildUpon();
            builder.mimeType = MimeTypeUtil.normalize("application/x-media3-cues");
            builder.sourceMimeType = mimeType;
            builder.offsetUs = Long.MAX_VALUE;
            builder.replacementMode = factory.getReplacementMode(newFormat);
            target.setFormat(new MediaFormat(builder));
        }
    }

    /**
     * When free space after writePosition is below required, moves the pending bytes to the front
     * and grows the array if needed. With a length of 100, readPosition 60, writePosition 90 and
     * required 40: free space is 10, pending is 30, newSize is max(60, 70) = 70, so the same array
     * is reused with the data shifted to 0.
     */
    public final void ensureCapacity(int required) {
        int capacity = this.buffer.length;
        int writeEnd = this.writePosition;
        if (capacity - writeEnd < required) {
            int pending = writeEnd - this.readPosition;
            // The new size is at least double the pending bytes, or enough for pending plus
            // required.
            int newSize = Math.max(pending * 2, pending + required);
            byte[] current = this.buffer;
            byte[] target = current;
            if (newSize > current.length) {
                target = new byte[newSize];
            }

            // System.arraycopy copes with the overlapping ranges when source and target are the
            // same array.
            System.arraycopy(current, this.readPosition, target, 0, pending);
            this.readPosition = 0;
            this.writePosition = pending;
            this.buffer = target;
        }

    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable is thrown unchanged; the
        // RuntimeException return type lets callers write throw rethrow(error).
        throw (T) thrown;
    }
}

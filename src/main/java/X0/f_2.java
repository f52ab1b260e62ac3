package X0;

import java.util.List;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/** Part of kotlin.sequences.SequencesKt under its shrunk name. */
public final class f_2 {
    private f_2() {
    }

    /** SequencesKt.toList. */
    public static <T> List<T> b0(Sequence<? extends T> sequence) {
        return SequencesKt.toList(sequence);
    }
}

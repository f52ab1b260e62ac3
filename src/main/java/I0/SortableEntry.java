package I0;

/** kotlin.Triple under another name; a triple of the I0.e_2 family. */
public class SortableEntry extends e_2 {
    public SortableEntry(Object first, Object second, Object third) {
        super(first, second, third);
    }
}

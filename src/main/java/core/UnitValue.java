package core;

/**
 * kotlin.Unit under another name. Callers declare variables of this type, so it is a class of its
 * own with the single value INSTANCE.
 */
public final class UnitValue {
    public static final UnitValue INSTANCE = new UnitValue();

    private UnitValue() {
    }

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}

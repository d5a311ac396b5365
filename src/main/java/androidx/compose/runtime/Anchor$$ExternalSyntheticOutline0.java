/*
 * Static helpers assemble text by concatenating or appending to a StringBuilder, fold single
 * values into a running hash as (result + hash) * multiplier, and push an int to a composer both
 * as a remembered value and through a two-argument setter.
 */
package androidx.compose.runtime;

import kotlin.jvm.functions.Function2;

/**
 * Outlined helpers (D8 style) shared by the app's data classes and composables: string building
 * for toString, the 31-multiplier steps of hashCode, and the compound-key-hash update of a layout
 * node.
 */
public final class Anchor$$ExternalSyntheticOutline0 {
    private Anchor$$ExternalSyntheticOutline0() {
    }

    public static String m(String first, String second, String third) {
        return first + second + third;
    }

    /**
     * The prefix comes first whatever the parameter order, so m(5, "id=") gives "id=5".
     */
    public static String m(int value, String prefix) {
        return prefix + value;
    }

    /**
     * Returns the builder unfinished, so a caller can keep appending and end with one of the
     * overloads that return a String.
     */
    public static StringBuilder m(long value, String prefix, String label) {
        StringBuilder builder = new StringBuilder(prefix);
        builder.append(value);
        builder.append(label);
        return builder;
    }

    /**
     * For example, m(2, 3, "Size(", ", ", ")") builds "Size(2, 3)".
     */
    public static StringBuilder m(int first, int second, String prefix, String secondLabel, String thirdLabel) {
        StringBuilder builder = new StringBuilder(prefix);
        builder.append(first);
        builder.append(secondLabel);
        builder.append(second);
        builder.append(thirdLabel);
        return builder;
    }

    public static String m(StringBuilder builder, String value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    public static String m(StringBuilder builder, int value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    public static String m(StringBuilder builder, boolean value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    /** (result + value.hashCode()) * multiplier */
    public static int m(int value, int result, int multiplier) {
        // For example, m(7, 0, 31) gives (0 + 7) * 31 = 217, since an int's hash is the int
        // itself.
        return (result + Integer.hashCode(value)) * multiplier;
    }

    public static int m(long value, int result, int multiplier) {
        // Long.hashCode XORs the upper and lower 32 bits, so large longs still affect the result.
        return (result + Long.hashCode(value)) * multiplier;
    }

    public static int m(int result, int multiplier, boolean value) {
        // Boolean.hashCode adds 1231 for true and 1237 for false.
        return (result + Boolean.hashCode(value)) * multiplier;
    }

    public static int m(int result, int multiplier, String value) {
        // A null string adds 0, so it never throws.
        return (result + (value == null ? 0 : value.hashCode())) * multiplier;
    }

    /** Updater.set of the compound key hash: remember it and apply it to the node. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void m(int compoundKeyHash, Composer composer, int value, Function2 setCompositeKeyHash) {
        composer.updateRememberedValue(Integer.valueOf(compoundKeyHash));
        composer.apply(Integer.valueOf(value), setCompositeKeyHash);
    }
}

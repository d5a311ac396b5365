package androidx.room;

import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;

/** Outlined string helpers (D8 style) shared by the app's classes. */
public final class RoomOpenHelper$$ExternalSyntheticOutline0 {
    private RoomOpenHelper$$ExternalSyntheticOutline0() {
    }

    /** A new random UUID string. */
    public static String m(String expression) {
        String value = UUID.randomUUID().toString();
        Intrinsics.checkNotNullExpressionValue(value, expression);
        return value;
    }

    public static String m(String first, String second) {
        return first + second;
    }

    public static String m(long value, String prefix) {
        return prefix + value;
    }

    public static String m(long value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    public static String m(int value, String prefix, String separator) {
        return prefix + separator + value;
    }

    public static String m(long value, String suffix, StringBuilder builder) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }
}

package util;

/** Appends two strings to a builder and returns the whole text. */
public final class StringUtil {
    private StringUtil() {
    }

    public static String concat(StringBuilder sb, String first, String second) {
        sb.append(first);
        sb.append(second);
        return sb.toString();
    }
}

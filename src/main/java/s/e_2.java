package s;

/** Appends two strings to a builder and returns the whole text. */
public final class e_2 {
    private e_2() {
    }

    public static String b(StringBuilder sb, String first, String second) {
        sb.append(first);
        sb.append(second);
        return sb.toString();
    }
}

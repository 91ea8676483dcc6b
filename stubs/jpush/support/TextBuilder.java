// Stand-in for part of the JPush client SDK (no registry serves it): written from the calls in cn/jiguang/commons/collect.
package support;

/** Ends a toString builder: appends the last value and the closing text. */
public final class TextBuilder {
    private TextBuilder() {
    }

    public static String finish(StringBuilder sb, String value, String end) {
        return sb.append(value).append(end).toString();
    }
}

package net.dorrilin.common.util;

/**
 * Joins the string forms of the parts with a separator; an empty input gives "".
 */
public final class Joiner {
    private final String separator;

    private Joiner(String separator) {
        this.separator = separator;
    }

    public static Joiner on(String separator) {
        return new Joiner(separator);
    }

    public String join(Iterable<?> parts) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object part : parts) {
            // The separator goes only between parts: ["a", "b"] joined on ", " gives "a, b".
            if (!first) {
                sb.append(separator);
            }
            // A null part is written as "null".
            sb.append(String.valueOf(part));
            first = false;
        }
        return sb.toString();
    }
}

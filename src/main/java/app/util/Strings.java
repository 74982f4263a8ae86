/*
 * Appends both strings to the caller's builder, which stays extended, and returns its full text.
 */
package app.util;

public final class Strings {
    /** The builder's text followed by both parts. */
    public static String concatenate(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }
}

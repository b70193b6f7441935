/*
 * Joins a string with an object's string form; null on either side becomes "null".
 */
package app.glide.util;

public final class StringConcat {

    public static String concat(final String first, final Object second) {

        return first + second;
    }
}

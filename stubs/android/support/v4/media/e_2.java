// Stand-in for an R8 outline helper the shrunk build left behind (no library holds it): starts a StringBuilder.
package android.support.v4.media;

public final class e_2 {
    public static StringBuilder a(String text) {
        return new StringBuilder(text);
    }
}

/*
 * Returns text followed by suffix; Java concatenation turns a null operand into "null".
 */
package app.util;

public final class TextEdits {
    public static String append(String text, String suffix) {
        return text + suffix;
    }
}

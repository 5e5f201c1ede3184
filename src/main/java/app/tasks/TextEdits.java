/*
 * Appends a suffix to a text; Java string concatenation writes a null operand as "null".
 */
package app.tasks;

public final class TextEdits {
    public static String appendSuffix(String text, String suffix) {
        return text + suffix;
    }
}

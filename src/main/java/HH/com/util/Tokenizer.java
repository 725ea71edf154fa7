package HH.com.util;

import java.util.Vector;

/**
 * Splits a string at a whole-string delimiter, starting at a given index. An empty field gives "",
 * and the end gives null; a trailing delimiter adds no final empty token. An empty delimiter
 * leaves the rest of the string as one token.
 */
public final class Tokenizer {
    private final String text;
    private final String delimiter;
    private int pos;

    public Tokenizer(String text, int start, String delimiter) {
        this.text = text;
        this.pos = start;
        this.delimiter = delimiter;
    }

    public String next() {
        if (pos >= text.length()) {
            return null;
        }
        int end = delimiter.length() == 0 ? -1 : text.indexOf(delimiter, pos);
        if (end < 0) {
            end = text.length();
        }
        String token = text.substring(pos, end);
        pos = end + delimiter.length();
        return token;
    }

    public String nextToken() {
        return next();
    }

    public int nextInt() {
        return Integer.parseInt(next());
    }

    public static String[] split(String text, String delimiter) {
        Tokenizer tokenizer = new Tokenizer(text, 0, delimiter);
        Vector tokens = new Vector();
        String token;
        while ((token = tokenizer.next()) != null) {
            tokens.addElement(token);
        }
        String[] result = new String[tokens.size()];
        tokens.copyInto(result);
        return result;
    }

    public static int[] splitInts(String text, String delimiter) {
        String[] parts = split(text, delimiter);
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Integer.parseInt(parts[i]);
        }
        return result;
    }
}

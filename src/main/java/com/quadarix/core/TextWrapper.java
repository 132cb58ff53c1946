/*
 * Wraps text into lines that fit a pixel width, measured with an Android Paint at the given size,
 * and joins the lines with newlines. A maximum width of 0 returns the text unchanged. Words are
 * added greedily. A word too wide for an empty line is cut to the longest prefix that fits, and
 * its remainder is handled as the next word.
 */
package com.quadarix.core;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Stack;

/**
 * A static utility class for {@link String} wrapping.
 */
final class TextWrapper {

    /* ----- API ----- */

    static String wrap(String text, float textSize, int maxWidth) {

        Paint textPaint = new Paint();
        // The size is truncated to whole dp before conversion, so 12.7 is treated as 12.
        textPaint.setTextSize(ScreenInfo.dpToPx((int) textSize));

        if (maxWidth != 0) {
            // The limit is also capped at the maximum texture size.
            maxWidth = Math.min(ScreenInfo.dpToPx(maxWidth), ScreenInfo.queryMaxTextureSize());
            StringBuilder line = new StringBuilder();
            // Splits on single spaces, so repeated spaces give empty words.
            String[] seperatedString = text.split(" ");
            ArrayList<String> lineBreakedString = new ArrayList<>();
            int seperatedStringLength = seperatedString.length;
            for (int seperatedStringIndex = 0; seperatedStringIndex < seperatedStringLength; seperatedStringIndex++) {
                final String s = seperatedString[seperatedStringIndex];
                Boolean nextLineExists = true;
                if (seperatedStringIndex == seperatedString.length - 1) {
                    nextLineExists = false;
                }
            }
            for (int s = 0; s < seperatedString.length; s++) {
                String word = seperatedString[s];
                // The line already ends in a space, so this measures the line as it would read
                // with the word added.
                float lineWidth = textPaint.measureText(line + word);
                if (lineWidth <= maxWidth) {
                    line.append(word).append(" ");
                    // The last word flushes the open line, which keeps its trailing space.
                    if (s == seperatedString.length - 1) {
                        lineBreakedString.add(line.toString());
                    }
                } else {
                    // Each appended word adds a space, so no space means the line is empty and the
                    // word alone is too wide.
                    if (!line.toString().contains(" ")) {
                        Stack<Character> splitWord = new Stack<>();
                        // Drops trailing characters until the word is narrower than the limit or
                        // one character is left.
                        while ((textPaint.measureText(word) >= maxWidth) && (word.length() > 1)) {
                            splitWord.push(word.charAt(word.length() - 1));
                            word = word.substring(0, word.length() - 1);
                        }
                        lineBreakedString.add(line.append(word).toString());
                        line = new StringBuilder();

                        StringBuilder rest = new StringBuilder();
                        // Popping reverses the push order and restores the cut characters:
                        // "abcdef" trimmed to "abcd" pushes f then e and yields "ef".
                        while (!splitWord.isEmpty()) {
                            rest.append(splitWord.pop());
                        }

                        // add new word to array
                        if (rest.length() > 0) {
                            // Inserts the remainder right after the current word so the next pass
                            // handles it.
                            String[] root = seperatedString;
                            String[] newRoot = new String[root.length + 1];
                            for (int i = 0; i < newRoot.length - 1; i++) {
                                if (i < s + 1) {
                                    newRoot[i] = root[i];
                                } else {
                                    newRoot[i + 1] = root[i];
                                }
                            }
                            newRoot[s + 1] = rest.toString();
                            seperatedString = newRoot;
                        }
                    } else {
                        lineBreakedString.add(line.toString());
                        line = new StringBuilder();
                        // Retries the same word on a fresh, empty line, where it either fits or is
                        // cut, so the loop advances.
                        s--;
                    }
                }
            }
            StringBuilder result = new StringBuilder();
            for (String s : lineBreakedString) {
                boolean fullNewline;
                // Lines that are empty or hold only whitespace and newlines are dropped.
                if ((s == null) || (s.isEmpty())) {
                    fullNewline = true;
                } else {
                    fullNewline = s.replace("\n", "").trim().isEmpty();
                }
                if (!fullNewline) {
                    result.append(s);
                    if (!s.contains("\n")) {
                        result.append("\n");
                    }
                }
            }
            if (result.length() != 0) {
                // The final newline is removed.
                if (result.length() - 1 == result.lastIndexOf("\n")) {
                    result.deleteCharAt(result.length() - 1);
                }
            }
            text = result.toString();
        }
        return text;
    }
}

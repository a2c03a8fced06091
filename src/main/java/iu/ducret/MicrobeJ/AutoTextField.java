package iu.ducret.MicrobeJ;

import java.util.Arrays;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field that completes the word being typed from a list of words: the rest of the first
 * word that starts with it is inserted and left selected, so typing on replaces it. The word
 * starts again after each delimiter character, so "area>le" offers "length". The list may be a
 * List (read at each key, so words added later are offered) or an array.
 */
public class AutoTextField extends JTextField {

    private final Object words;
    private final List<Character> delimiters;
    private static final long serialVersionUID = 1L;

    public AutoTextField(Object words, Character[] delimiters) {
        this.words = words;
        this.delimiters = Arrays.asList(delimiters);
        setDocument(new AutoDocument());
    }

    /**
     * The first word starting with the prefix (and longer than it), or null; null too when the
     * prefix is itself a word, so a whole name typed is not taken for a longer one.
     */
    public String getMatch(String prefix) {
        // The words are read on each call, so a List that grows later is seen. Any other type
        // never completes.
        Iterable<?> list = words instanceof List ? (List<?>) words
                : words instanceof Object[] ? Arrays.asList((Object[]) words) : null;
        String match = null;
        // An empty prefix would match every word, so it never completes.
        if (list != null && !prefix.isEmpty()) {
            for (Object o : list) {
                String w = o != null ? o.toString() : "";
                // An exact word wins even over an earlier longer match.
                if (w.equals(prefix)) {
                    return null;
                }
                if (match == null && w.startsWith(prefix)) {
                    match = w;
                }
            }
        }
        return match;
    }

    private class AutoDocument extends PlainDocument {

        private static final long serialVersionUID = 1L;

        /**
         * A single typed character at the end of a word (end of text or before a delimiter)
         * completes the word.
         */
        @Override
        public void insertString(int offset, String s, AttributeSet a) throws BadLocationException {
            super.insertString(offset, s, a);
            // Pastes and other inserts of several characters are left as they are. The completion
            // below calls super, so it does not complete itself again.
            if (s == null || s.length() != 1) {
                return;
            }
            String text = getText(0, getLength());
            int end = offset + 1;
            // A character typed inside a word, with no delimiter after it, does not complete.
            if (end < text.length() && !delimiters.contains(text.charAt(end))) {
                return;
            }
            int start = end;
            while (start > 0 && !delimiters.contains(text.charAt(start - 1))) {
                start--;
            }
            String match = getMatch(text.substring(start, end));
            if (match != null) {
                // The rest is the part not yet typed: the prefix "le" with the match "length"
                // gives "ngth".
                String rest = match.substring(end - start);
                super.insertString(end, rest, a);
                // The caret goes past the rest and then back to the typed end. This selects the
                // rest, so the next key replaces it.
                setCaretPosition(end + rest.length());
                moveCaretPosition(end);
            }
        }
    }
}

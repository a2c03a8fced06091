/*
 * Parses formulas and criteria by hand, tracking bracket depth and quotes so that operators inside
 * brackets or strings are ignored. split walks a formula once, cutting a token wherever characters
 * switch between operator and non-operator. evalCriteria recurses by precedence: it strips
 * wrapping brackets, splits on or, then xor, then and, so or binds loosest; a leaf is negated,
 * compared, or read as a boolean or number. Both splitting and the comparator search rely on
 * indexTop.
 */
package iu.ducret.MicrobeJ;

import java.util.ArrayList;

import com.fathzer.soft.javaluator.DoubleEvaluator;

/**
 * Formulas and criteria: split splits a formula into tokens at its operator characters (not
 * inside brackets or quotes); evalCriteria evaluates a criteria text whose names have already
 * been replaced by values, such as "2.5>2&70<80".
 */
public class Criteria {

    /**
     * Longer spellings come first because splitTop takes the first listed operator found at a
     * position, so "||" is matched whole rather than as two "|".
     */
    private static final String[] OR = {"||", "|", "or"};
    private static final String[] XOR = {"xor"};
    private static final String[] AND = {"&&", "&", "and"};
    /**
     * evalCriteria takes the first comparator present, so ">=" is listed before "=" and ">":
     * otherwise "3>=2" would be cut at "=" into "3>" and "2".
     */
    private static final String[] COMPARATORS = {">=", "<=", "!=", "==", "=", ">", "<"};

    /**
     * Tokens of the formula; a run of operator characters makes one token, kept only when
     * keepOperators. "length*2" gives length, *, 2; "if(area>100,1,0)" stays one token.
     */
    public static Field[] split(String formula, String operators, boolean keepOperators) {
        ArrayList<Field> fields = new ArrayList<Field>();
        StringBuilder token = new StringBuilder();
        boolean isOperator = false;
        int depth = 0;
        char quote = 0;
        for (char c : formula.toCharArray()) {
            // Depth and quote still hold their state from before c, so a bracket or quote
            // character is judged only by whether it is in operators.
            boolean op = quote == 0 && depth == 0 && operators.indexOf(c) >= 0;
            // Consecutive operator characters stay in one token, so "a*-2" gives a, *-, 2.
            if (token.length() > 0 && op != isOperator) {
                add(fields, token.toString(), isOperator, keepOperators);
                token.setLength(0);
            }
            isOperator = op;
            token.append(c);
            if (quote != 0) {
                // Only the same quote character closes a string, so brackets and the other quote
                // inside it are ignored.
                quote = c == quote ? 0 : quote;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
        }
        // The last token has no following switch to flush it.
        if (token.length() > 0) {
            add(fields, token.toString(), isOperator, keepOperators);
        }
        return fields.toArray(new Field[0]);
    }

    private static void add(ArrayList<Field> fields, String token, boolean operator, boolean keepOperators) {
        if (!operator || keepOperators) {
            fields.add(new Field(token, operator));
        }
    }

    /**
     * True or false for a criteria made of comparisons (&gt; &lt; &gt;= &lt;= = == !=) joined by
     * & | (&& || and or xor), ! and brackets. Sides that are equations are computed; sides that
     * are not numbers compare as text (quotes dropped).
     */
    public static boolean evalCriteria(String criteria) {
        String s = criteria.trim();
        // Only brackets wrapping the whole text are stripped: in "(a)&(b)" depth returns to 0
        // before the end, so it is left as is.
        while (isEnclosed(s)) {
            s = s.substring(1, s.length() - 1).trim();
        }
        ArrayList<String> parts = splitTop(s, OR);
        if (parts.size() > 1) {
            for (String p : parts) {
                if (evalCriteria(p)) {
                    return true;
                }
            }
            return false;
        }
        parts = splitTop(s, XOR);
        if (parts.size() > 1) {
            boolean b = false;
            for (String p : parts) {
                // The result is true for an odd number of true parts, so 1 xor 1 xor 1 is true.
                b ^= evalCriteria(p);
            }
            return b;
        }
        parts = splitTop(s, AND);
        if (parts.size() > 1) {
            for (String p : parts) {
                if (!evalCriteria(p)) {
                    return false;
                }
            }
            return true;
        }
        // The joins are checked first, so "!a&b" reads as (!a)&b.
        if (s.startsWith("!") && !s.startsWith("!=")) {
            return !evalCriteria(s.substring(1));
        }
        for (String c : COMPARATORS) {
            int i = indexTop(s, c, 0);
            // A comparator at index 0 has no left side and is skipped; for "3>=2" the index is 1
            // and compare gets "3" and "2".
            if (i > 0) {
                return compare(s.substring(0, i), c, s.substring(i + c.length()));
            }
        }
        if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
            return Boolean.parseBoolean(s.toLowerCase());
        }
        // Plain text gives NaN here, so it is false; only a nonzero number or equation value is
        // true.
        double v = toNumber(s);
        return !Double.isNaN(v) && v != 0;
    }

    private static boolean compare(String left, String comparator, String right) {
        double a = toNumber(left), b = toNumber(right);
        int r;
        // If either side is not a number, both compare as text, lexicographically.
        if (!Double.isNaN(a) && !Double.isNaN(b)) {
            r = Double.compare(a, b);
        } else {
            r = unquote(left).compareTo(unquote(right));
        }
        switch (comparator) {
        case ">=":
            return r >= 0;
        case "<=":
            return r <= 0;
        case "!=":
            return r != 0;
        case ">":
            return r > 0;
        case "<":
            return r < 0;
        // Both "=" and "==" land here.
        default:
            return r == 0;
        }
    }

    private static String unquote(String s) {
        String t = s.trim();
        return Property.isChar(t) ? t.substring(1, t.length() - 1) : t;
    }

    /**
     * A number, or the value of an equation, else NaN.
     */
    private static double toNumber(String s) {
        String t = s.trim();
        if (Property.isNumeric(t)) {
            return Property.toDouble(t);
        }
        if (Property.isEquation(t) && !Property.isChar(t)) {
            try {
                return new DoubleEvaluator().evaluate(t);
            } catch (IllegalArgumentException e) {
                return Double.NaN;
            }
        }
        return Double.NaN;
    }

    private static boolean isEnclosed(String s) {
        if (!s.startsWith("(") || !s.endsWith(")")) {
            return false;
        }
        int depth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (depth == 0 && i < s.length() - 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parts of s between the operators, outside brackets and quotes (word operators must stand
     * alone); empty parts left out.
     */
    private static ArrayList<String> splitTop(String s, String[] operators) {
        ArrayList<String> parts = new ArrayList<String>();
        int start = 0, i = 0;
        while (i < s.length()) {
            int found = -1;
            String op = null;
            for (String o : operators) {
                // The result equals i only when the operator starts at i outside brackets and
                // quotes, so one inside brackets is passed over character by character.
                if (indexTop(s, o, i) == i) {
                    found = i;
                    op = o;
                    break;
                }
            }
            if (found >= 0) {
                parts.add(s.substring(start, found));
                i = start = found + op.length();
            } else {
                i++;
            }
        }
        parts.add(s.substring(start));
        // An operator at the start or end leaves an empty part that is dropped, so "a|" has one
        // part and is not treated as an or.
        parts.removeIf(p -> p.trim().isEmpty());
        return parts;
    }

    /**
     * First index from 'from' where op stands outside brackets and quotes, -1 if none.
     */
    private static int indexTop(String s, String op, int from) {
        int depth = 0;
        char quote = 0;
        // A word operator needs a non-alphanumeric character on both sides and cannot start or end
        // s, so "band" holds no "and".
        boolean word = Character.isLetter(op.charAt(0));
        // Scanning starts at 0 rather than at from, so the depth and quote state at from are
        // correct.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
                continue;
            }
            if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (i >= from && depth == 0 && s.startsWith(op, i)) {
                if (!word || (i > 0 && !Character.isLetterOrDigit(s.charAt(i - 1))
                        && i + op.length() < s.length() && !Character.isLetterOrDigit(s.charAt(i + op.length())))) {
                    return i;
                }
            }
        }
        return -1;
    }
}

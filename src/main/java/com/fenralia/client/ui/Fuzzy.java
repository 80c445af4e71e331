package com.fenralia.client.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/** Forgiving name matching, so the search still finds things when the letters are slightly off. */
public final class Fuzzy {
    /** Caps the typo check so a long name cannot lag the search. */
    private static final int MAX_COMPARED = 32;

    private Fuzzy() {}

    /** The score the query earns against a name; higher is better. A score of 0 is no match. */
    public static int score(String query, String text) {
        String wanted = normalize(query);
        if (wanted.isEmpty()) {
            // An empty query matches everything equally, so callers keep the list as it was.
            return 1;
        }

        String name = normalize(text);
        // Spaces are removed for the first checks so "iron ingot" and "ironingot" match each other
        // exactly.
        String wantedJoined = wanted.replace(" ", "");
        String nameJoined = name.replace(" ", "");

        if (nameJoined.equals(wantedJoined)) {
            return 1000;
        }
        if (nameJoined.startsWith(wantedJoined)) {
            return 900;
        }
        if (nameJoined.contains(wantedJoined)) {
            return 800;
        }

        // Only reached when the joined query is not a substring; every typed word must match some
        // name word.
        int words = wordScore(wanted.split(" "), name.split(" "));
        if (words > 0) {
            // Word matches rank between substring matches (800 and up) and in-order letters (300),
            // as long as the sum of word scores stays under 300.
            return 500 + words;
        }

        // The typed letters appear in the same order, just not next to each other: "ixstls".
        if (inOrder(wantedJoined, nameJoined)) {
            return 300;
        }

        // Up to 4 letters allow one edit, longer queries allow two.
        int allowed = wantedJoined.length() <= 4 ? 1 : 2;
        return distance(wantedJoined, nameJoined) <= allowed ? 200 : 0;
    }

    /** Filters a list by the query, best match first; an empty query keeps the order as is. */
    public static <T> List<T> filter(String query, List<T> items, Function<T, String> text) {
        if (normalize(query).isEmpty()) {
            return items;
        }

        List<T> matching = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        for (T item : items) {
            int score = score(query, text.apply(item));
            if (score > 0) {
                matching.add(item);
                scores.add(score);
            }
        }

        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < matching.size(); i++) {
            order.add(i);
        }
        // Best score first; ties keep their original list order because the index decides.
        order.sort(Comparator.<Integer>comparingInt(i -> -scores.get(i)).thenComparingInt(i -> i));
        return order.stream().map(matching::get).toList();
    }

    /** Where every typed word lines up with a name word, or 0 when some word lines up nowhere. */
    private static int wordScore(String[] typed, String[] words) {
        int total = 0;
        for (String word : typed) {
            int best = 0;
            for (String part : words) {
                if (part.startsWith(word)) {
                    best = Math.max(best, 30);
                } else if (part.contains(word)) {
                    best = Math.max(best, 20);
                } else if (word.length() >= 4
                        && distance(word, part.substring(0, Math.min(part.length(), word.length()))) <= 1) {
                    best = Math.max(best, 10);
                }
            }
            if (best == 0) {
                return 0;
            }
            total += best;
        }
        return total;
    }

    private static boolean inOrder(String wanted, String name) {
        int next = 0;
        for (int i = 0; i < name.length() && next < wanted.length(); i++) {
            if (name.charAt(i) == wanted.charAt(next)) {
                next++;
            }
        }
        return next == wanted.length();
    }

    /** The edit distance between two short strings, both capped to keep the work bounded. */
    private static int distance(String a, String b) {
        // Both inputs are cut to 32 characters, keeping the two rows and the loops bounded for
        // long names.
        String first = a.length() > MAX_COMPARED ? a.substring(0, MAX_COMPARED) : a;
        String second = b.length() > MAX_COMPARED ? b.substring(0, MAX_COMPARED) : b;

        int[] previous = new int[second.length() + 1];
        int[] current = new int[second.length() + 1];
        for (int j = 0; j <= second.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= first.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= second.length(); j++) {
                int change = first.charAt(i - 1) == second.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + change);
            }
            // Rows are swapped rather than copied, so after the loop the last filled row is in
            // previous.
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[second.length()];
    }

    /** Lowercases and collapses every run of non letters or digits into a single space. */
    private static String normalize(String text) {
        StringBuilder normal = new StringBuilder();
        // Starts true so leading separators add no space; trim then removes a trailing one.
        boolean space = true;
        for (char c : text.toLowerCase(Locale.ROOT).toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                normal.append(c);
                space = false;
            } else if (!space) {
                normal.append(' ');
                space = true;
            }
        }
        return normal.toString().trim();
    }
}

package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.string.pHumanText$pTextMatching;
import tv.selridor.ptools.string.pString;

/**
 * contains matching algorithm for TMDbApi
 */
class TitleMatcher {

    /**
     * Normalizes a title:
     * - '&' is replaced with 'and'
     * - "The Movie" is dropped
     * - ASCII letters and digits are kept
     * - other characters become single spaces
     * - leading and trailing spaces are removed
     */
    static String normalizeTitle(String title) {

        // The builder is created only once the output differs from the input. Until then,
        // characters are copied in one go from the title prefix. If it is still null at the end,
        // the trimmed title is returned. title must not be null.
        StringBuilder builder = null;

        char character = '\0';
        char previous = '\0';
        for (int i = 0, length = title.length(); i < length; i++) {
            previous = character;
            character = title.charAt(i);

            if (character == '&') {
                // "Fast & Furious" becomes "Fast and Furious": the prefix "Fast " is copied, then
                // "and " is appended.
                if (builder == null) builder = new StringBuilder().append(title, 0, i);
                if (builder.length() > 0 && builder.charAt(builder.length() - 1) != ' ') builder.append(' ');
                builder.append("and ");
            } else if (pCharSequenceUtil.startsWith(title, i, length, "The Movie")) {
                if (builder == null) builder = new StringBuilder().append(title, 0, i);
                if (builder.length() > 0 && builder.charAt(builder.length() - 1) != ' ') builder.append(' ');
                // Together with the loop increment, this skips ten characters: "The Movie" and the
                // one after it.
                i += 9;
            } else if ('a' <= character && character <= 'z') {
                if (builder != null) builder.append(character);
            } else if ('A' <= character && character <= 'Z') {
                if (builder != null) builder.append(character);
            } else if ('0' <= character && character <= '9') {
                if (builder != null) builder.append(character);
            } else if (character == ' ' && builder == null && i > 0 && previous != ' ') {
                // ignore
            } else {
                if (builder == null) builder = new StringBuilder().append(title, 0, i);
                if (builder.length() > 0 && builder.charAt(builder.length() - 1) != ' ') builder.append(' ');
            }

        }

        // Trims spaces left by dropped characters at either end.
        if (builder != null) {
            while (builder.length() > 0 && builder.charAt(0) == ' ') builder.delete(0, 1);
            while (builder.length() > 0 && builder.charAt(builder.length() - 1) == ' ') builder.delete(builder.length() - 1, builder.length());
        }

        return builder != null ? builder.toString() : title.trim();
    }

    /**
     * Advanced title matching algorithm.
     *
     * In particular asymetric matching with " in " and leading "The".
     */
    static boolean titlesMatch(String title1, String title2) {
        // Clean out special characters from titles.
        String norm1 = TitleMatcher.normalizeTitle(title1);
        String norm2 = TitleMatcher.normalizeTitle(title2);

        // Exact match after cleaning
        if (pHumanText$pTextMatching.equals(norm1, 0, norm1.length(), norm2, 0, norm2.length())) {
            return true;
        }

        // " in " asymmetric match.
        int in1, in2;
        in1 = norm1.indexOf(" in ");
        in2 = norm2.indexOf(" in ");
        // The test in1 > 0 requires text before " in ". The replacement is tried only when the
        // other title lacks " in ".
        if (in1 > 0 && in2 < 0) {
            // Replace " in " with a space
            String norm = norm1.replace(" in ", " ");
            if (TitleMatcher.titlesMatch(norm, norm2)) {
                return true;
            }
        }
        if (in1 < 0 && in2 > 0) {
            // Replace " in " with a space
            String norm = norm2.replace(" in ", " ");
            if (TitleMatcher.titlesMatch(norm1, norm)) {
                return true;
            }
        }

        // Remove "The " asymmetric match.
        boolean the1 = pString.startsWithIgnoreCase(norm1, "The ");
        boolean the2 = pString.startsWithIgnoreCase(norm2, "The ");
        if (the1 && !the2) {
            // Exact match after cleaning and removing "The"
            if (pHumanText$pTextMatching.equals(norm1, 4, norm1.length(), norm2, 0, norm2.length())) {
                return true;
            }
        }
        if (!the1 && the2) {
            // Exact match after cleaning and removing "The"
            if (pHumanText$pTextMatching.equals(norm1, 0, norm1.length(), norm2, 4, norm2.length())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Takes title, or fallback when title is null, and replaces each of the characters ":-/!_" with a space.
     */
    static String replaceSeparators(String fallback, String title) {
        String text = title == null ? fallback : title;
        // 5 is the length of ":-/!_". For example "Alien: Resurrection" becomes "Alien
        // Resurrection", with two spaces. title and fallback must not both be null.
        int count = 5;
        for (int i = 0; i < count; i++) {
            text = text.replace(":-/!_".charAt(i), ' ');
        }
        return text;
    }
}

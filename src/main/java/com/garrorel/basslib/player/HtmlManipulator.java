/*
 * unescapeHtml3 finds each entity with ENTITY. It parses hex and decimal forms as code points and
 * looks names up in NAMES, which the static block fills once: five XML names, then LATIN1 from 160
 * onward. Each match becomes its character or is copied back as it was.
 */
package com.garrorel.basslib.player;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns HTML entities in stream titles back into text.
 */
public class HtmlManipulator {

    /**
     * Group 1 is the entity without "&" and ";". A name must start with a letter, so "&;" or "&
     * x;" never match.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#[xX][0-9a-fA-F]+|#[0-9]+|[a-zA-Z][a-zA-Z0-9]*);");

    // HTML 3.2 names of the characters 160..255, in order
    private static final String[] LATIN1 = ("nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo"
            + " not shy reg macr deg plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14"
            + " frac12 frac34 iquest Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc"
            + " Euml Igrave Iacute Icirc Iuml ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave"
            + " Uacute Ucirc Uuml Yacute THORN szlig agrave aacute acirc atilde auml aring aelig ccedil egrave"
            + " eacute ecirc euml igrave iacute icirc iuml eth ntilde ograve oacute ocirc otilde ouml divide"
            + " oslash ugrave uacute ucirc uuml yacute thorn yuml").split(" ");

    private static final Map<String, Integer> NAMES = new HashMap<>();

    static {
        NAMES.put("quot", 34);
        NAMES.put("amp", 38);
        NAMES.put("apos", 39);
        NAMES.put("lt", 60);
        NAMES.put("gt", 62);
        for (int i = 0; i < LATIN1.length; i++) {
            // The array index is the offset from 160: nbsp at 0 gives 160, copy at 9 gives 169.
            NAMES.put(LATIN1[i], 160 + i);
        }
    }

    /**
     * Named and numeric entities become their characters; unknown names stay as they are.
     */
    public static String unescapeHtml3(String source) {
        // Null, or text without "&", comes back as the same object without running the regex.
        if (source == null || source.indexOf('&') < 0) {
            return source;
        }

        Matcher m = ENTITY.matcher(source);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String entity = m.group(1);
            Integer code;
            try {
                if (entity.startsWith("#x") || entity.startsWith("#X")) {
                    // Too many digits overflow int and throw, so "&#99999999999;" is caught below
                    // and kept as text.
                    code = Integer.parseInt(entity.substring(2), 16);
                } else if (entity.startsWith("#")) {
                    code = Integer.parseInt(entity.substring(1));
                } else {
                    code = NAMES.get(entity);
                }
            } catch (NumberFormatException e) {
                code = null;
            }

            // Parsed numbers above the Unicode range, such as "&#x110000;", stay as text. Code
            // points above 0xFFFF, such as "&#x1F600;", become two chars.
            String text = code != null && Character.isValidCodePoint(code)
                    ? new String(Character.toChars(code)) : m.group();
            // Decoded text may be "$" ("&#36;") or "\", which appendReplacement would read as a
            // group reference unless quoted.
            m.appendReplacement(out, Matcher.quoteReplacement(text));
        }
        // Copies the text after the last match.
        m.appendTail(out);
        return out.toString();
    }
}

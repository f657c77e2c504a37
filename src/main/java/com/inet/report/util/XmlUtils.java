package com.inet.report.util;

/**
 * Static helper to generate XML fragments.
 */
public class XmlUtils {

    /** Replaces the XML special characters and line breaks with numeric character references.
     *
     * @param internal String to translate.
     * @return translated String or null if input is null
     */
    public static String escapeXml(String internal) {
        if (internal == null) {
            return null;
        }

        // Numeric references keep the result valid in both attribute values and text; CR and LF
        // are encoded so they survive attribute normalization.
        StringBuffer buf = new StringBuffer(internal.length());
        for (int i = 0; i < internal.length(); i++) {
            switch (internal.charAt(i)) {
                case '>':
                    buf.append("&#62;");
                    break;
                case '<':
                    buf.append("&#60;");
                    break;
                case '&':
                    buf.append("&#38;");
                    break;
                case '"':
                    buf.append("&#34;");
                    break;
                case '\'':
                    buf.append("&#39;");
                    break;
                case '\r':
                    buf.append("&#13;");
                    break;
                case '\n':
                    buf.append("&#10;");
                    break;
                default:
                    buf.append(internal.charAt(i));
            }
        }

        return buf.toString();
    }

}

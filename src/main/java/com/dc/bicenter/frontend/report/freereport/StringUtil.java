/*
 * Packs a list of strings into one length-prefixed string and unpacks it, alongside small regex,
 * padding, newline, sorting and query-encoding helpers. The packed form is
 * "$count$offset$len1$...$" followed by the joined elements. arrayToString and arrayDesToString
 * write it, stringToArray reads it back and isWrapped checks its header. All members are static.
 */
package com.dc.bicenter.frontend.report.freereport;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
    /**
     * Separates every header field; stringToArray and isWrapped split on it as an escaped regex.
     */
    private static final String SEPARATOR = "$";
    /**
     * The three separators of "$count$offset$", which are counted into the stored offset.
     */
    private static final int HEADER_FIELD_COUNT = 3;
    final static String[] EMPTY_ARRAY = new String[0];

    /**
     * For ["ab","c"] the length fields "2$1$" take 4 chars and the count takes 1, so the offset is
     * 3+4+1=8 and the result is "$2$8$2$1$abc". The stored offset leaves out its own digit, which
     * stringToArray adds back to reach index 9. An empty list gives "".
     */
    public static String arrayToString(List<String> array) {
        if (array.size() <= 0)
            return "";
        int contentLength = 0;
        String segLength = "";
        for (int i = 0; i < array.size(); i++) {
            segLength += array.get(i).length();
            segLength += SEPARATOR;
        }
        String arrLength = array.size() + "";
        contentLength = HEADER_FIELD_COUNT + segLength.length() + arrLength.length();
        String rst = SEPARATOR + array.size() + SEPARATOR + contentLength + SEPARATOR;
        for (int i = 0; i < array.size(); i++) {
            rst += array.get(i).length();
            rst += SEPARATOR;
        }
        for (int i = 0; i < array.size(); i++) {
            rst += array.get(i);
        }
        return rst;
    }

    /**
     * Writes the elements last to first, so ["ab","c"] gives "$2$8$1$2$cab" and unpacks in
     * reversed order.
     */
    public static String arrayDesToString(List<String> array) {
        if (array.size() <= 0)
            return "";
        int contentLength = 0;
        String segLength = "";
        for (int i = array.size() - 1; i >= 0; i--) {
            segLength += array.get(i).length();
            segLength += SEPARATOR;
        }
        String arrLength = array.size() + "";
        contentLength = HEADER_FIELD_COUNT + segLength.length() + arrLength.length();
        String rst = SEPARATOR + array.size() + SEPARATOR + contentLength + SEPARATOR;
        for (int i = array.size() - 1; i >= 0; i--) {
            rst += array.get(i).length();
            rst += SEPARATOR;
        }
        for (int i = array.size() - 1; i >= 0; i--) {
            rst += array.get(i);
        }
        return rst;
    }

    public static String arrayToString(String[] array) {
        if (array.length <= 0)
            return "";
        int contentLength = 0;
        String segLength = "";
        for (int i = 0; i < array.length; i++) {
            segLength += array[i].length();
            segLength += SEPARATOR;
        }
        String arrLength = array.length + "";
        contentLength = HEADER_FIELD_COUNT + segLength.length() + arrLength.length();
        String rst = SEPARATOR + array.length + SEPARATOR + contentLength + SEPARATOR;
        for (int i = 0; i < array.length; i++) {
            rst += array[i].length();
            rst += SEPARATOR;
        }
        for (int i = 0; i < array.length; i++) {
            rst += array[i];
        }
        return rst;
    }

    /**
     * Splitting on "$" puts the count at parts[1], the offset at parts[2] and the lengths from
     * parts[3] on. The payload starts at the offset plus the offset's own digit count. Text not
     * starting with "$" comes back as one element, and null or "" comes back as an empty array.
     */
    public static String[] stringToArray(String str) {
        if (isNullOrBlank(str))
            return new String[0];
        List<String> result = new ArrayList<String>();
        if (str.startsWith(SEPARATOR)) {
            String[] parts = str.split("\\$");
            int c = Integer.parseInt(parts[1]);
            int pos = Integer.parseInt(parts[2]) + parts[2].length();
            for (int i = 1; i <= c; i++) {
                int len = Integer.parseInt(parts[2 + i]);
                // An element that reaches or passes the end of the string takes whatever remains.
                if (pos + len < str.length()) {
                    result.add(str.substring(pos, pos + len));
                } else {
                    result.add(str.substring(pos));
                }
                pos = pos + len;
            }
        } else {
            result.add(str);
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Compares the stored offset with 3 + the digits of all length fields + the digits of the
     * count + one "$" per field. "$2$8$2$1$abc" gives 3+2+1+2=8 and passes; the payload length is
     * never checked. null or "" counts as wrapped, and other text without a leading "$" does not.
     */
    public static boolean isWrapped(String str) {
        if (isNullOrBlank(str))
            return true;
        if (str.substring(0, 1).equals(SEPARATOR)) {
            String[] parts = str.split("\\$");
            int l = 0;
            int i = 0;
            for (i = HEADER_FIELD_COUNT; i < HEADER_FIELD_COUNT + Integer.parseInt(parts[1]); i++) {
                if (i < parts.length) {
                    l += parts[i].length();
                } else {
                    break;
                }
            }
            // i falls short of count+3 when the header lists fewer lengths than its count.
            if (i != Integer.parseInt(parts[1]) + HEADER_FIELD_COUNT) {
                return false;
            } else {
                if (HEADER_FIELD_COUNT + l + parts[1].length() + Integer.parseInt(parts[1]) == Integer.parseInt(parts[2])) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Whitespace-only strings are not blank.
     */
    public static boolean isNullOrBlank(String s) {
        if (s == null || s.equals("")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isNull(Object o) {
        if (o == null) {
            return true;
        } else {
            return false;
        }
    }

    public static final String getUUIDString() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * Frames are joined with no separator, and the message and causes are left out.
     */
    public static String getErrorTraceString(Throwable e) {
        StackTraceElement[] messages = e.getStackTrace();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < messages.length; i++) {
            sb.append(messages[i].toString());
        }
        return sb.toString();
    }

    /**
     * 目标：将字符串的\n格式升级为\r\n（Windows格式）
     */
    public static String toWindowFormat(String str) {
        // b holds the previous character and is seeded with a non-'\r' value, so a leading '\n'
        // also converts; "a\nb\r\nc" becomes "a\r\nb\r\nc".
        char b = 'a';
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            if (b != '\r' && str.charAt(i) == '\n') {
                sb.append("\r\n");
            } else {
                sb.append(str.charAt(i));
            }
            b = str.charAt(i);
        }

        return sb.toString();
    }

    /**
     * Returns the first match, or "" when there is none; the pattern is compiled on every call.
     */
    public static String grep(String source, String pattern) {
        Pattern pat = Pattern.compile(pattern);
        Matcher m = pat.matcher(source);

        if (!m.find())
            return "";
        return m.group();
    }

    public static String[] greps(String source, String pattern) {
        Pattern pat = Pattern.compile(pattern);
        Matcher m = pat.matcher(source);
        ArrayList<String> result = new ArrayList<String>();
        while (m.find()) {
            result.add(m.group());
        }
        if (result.size() > 0)
            return result.toArray(new String[result.size()]);
        return EMPTY_ARRAY;
    }

    /**
     * With both flags false this compiles exactly as the two-argument greps does.
     */
    public static String[] greps(String source, String pattern, boolean isIgnoreCase, boolean isMuntiline) {
        Pattern pat = null;
        if (isIgnoreCase == false && isMuntiline == false) {
            pat = Pattern.compile(pattern);
        } else {
            int option = 0;
            if (isIgnoreCase) option |= Pattern.CASE_INSENSITIVE;
            if (isMuntiline) option |= Pattern.MULTILINE;
            pat = Pattern.compile(pattern, option);
        }
        Matcher m = pat.matcher(source);

        ArrayList<String> result = new ArrayList<String>();
        while (m.find()) {
            result.add(m.group());
        }
        if (result.size() > 0)
            return result.toArray(new String[result.size()]);
        return EMPTY_ARRAY;
    }

    /**
     * Zero or a negative count yields "", and blank behaves the same way.
     */
    public static String htmlBlank(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append("&nbsp;");
        }
        return sb.toString();
    }

    public static String blank(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Any "\r" stays at the line ends, and String.split drops trailing empty lines.
     */
    public static String[] getLines(String content) {
        return content.split("\n");
    }

    /**
     * Sorts in place, shorter strings first and equal lengths in natural order:
     * {"123","13","11","1"} becomes {"1","11","13","123"}.
     */
    public static void sortStringsByLenth(String[] input) {
        Arrays.sort(input, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                if (o1.length() > o2.length()) return 1;
                if (o1.length() < o2.length()) return -1;
                return o1.compareTo(o2);
            }
        });
    }

    /**
     * Encodes only the values after "?" with GBK, leaving keys and pairs without "=" as they are,
     * and appends "&" after every pair: "p?k=a b&f" becomes "p?k=a+b&f&". A URL with no "?", or
     * with "?" at index 0, is returned unchanged.
     */
    public static String URLEncode(String url) {
        int pos = url.indexOf("?");
        if (pos > 0) {
            StringBuilder result = new StringBuilder();
            result.append(url.substring(0, pos + 1));

            String apdixParams = url.substring(pos + 1);
            String[] pairs = apdixParams.split("&");
            for (String pair : pairs) {
                String[] entry = pair.split("=");
                if (entry.length > 1) {
                    result.append(entry[0]);
                    result.append("=");
                    try {
                        result.append(URLEncoder.encode(entry[1], "GBK"));
                    } catch (Exception ex) {

                        // Falls back to the one-argument encode, which uses the platform default
                        // charset.
                        result.append(URLEncoder.encode(entry[1]));
                    }
                } else
                    result.append(pair);
                result.append("&");
            }
            return result.toString();
        }
        return url;
    }

    public static void main(String[] args) {
        String[] aa = {"123", "13", "11", "1"};
        sortStringsByLenth(aa);
        aa.toString();
    }

}

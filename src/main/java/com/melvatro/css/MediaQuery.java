/*
 * Parses a CSS media query list into a token tree and decides whether it applies to a set of media
 * type names and a viewport width. parseMediaList splits the text on top-level commas into
 * MediaQuery containers, and parseMediaQuery splits each one into whitespace-separated parts and
 * infers their types. parseMediaFeature breaks a parenthesized part into feature, colon and value
 * tokens. matches accepts the list if any top-level node matches, and min-width and max-width
 * values are converted to pixels by parseDimensionValue.
 */
package com.melvatro.css;

import java.util.ArrayList;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaQuery {

    /**
     * Pixel size for em and rem, while ex uses half of it, so 2em is 32 and 2ex is 16.
     */
    private static final double DEF_FONT_SIZE = 16;

    /**
     * Part kinds; parseMediaQuery may leave a part untyped in its first pass and give it one of
     * these in the second.
     */
    public enum TokenType
    {
        Keyword,
        Value,
        Colon,
        MediaQuery,
        MediaType,
        MediaFeature,
        MediaFeatureExpression,
        Url
    }

    /**
     * Scanning modes for parseMediaFeature: plain text, inside a quoted string, or inside a
     * brace-delimited interpolation.
     */
    public enum ProcessingMode
    {
        Normal,
        Str,
        Interpolation
    }

    public static class MediaQueryParser {
        /**
         * One entry of the mode stack. ch is the quote that opened a string, and
         * isCalculationEnabled says whether a quote opens a new string at this level, which only
         * interpolation mode sets.
         */
        public class Processing {
            public ProcessingMode mode;
            public char ch;
            public boolean isCalculationEnabled;

            public Processing() {
                mode = ProcessingMode.Normal;
                ch = 0;
            }

            public Processing(ProcessingMode mode, char ch, boolean isCalculationEnabled) {
                this.mode = mode;
                this.ch = ch;
                this.isCalculationEnabled = isCalculationEnabled;
            }
        }

        /**
         * One parsed part: its kind, the whitespace around it, its text and its offset in the
         * whole input string.
         */
        public static class Token {
            public TokenType type;     // Keyword, Colon ...
            public String before;     // whitespace before the token
            public String after;
            public String value;     // Media features string
            public int sourceIndex; // Start index of the fragment
                              // in media query
            public ArrayList<Token> tokens; // Nested tokens of a
                                        // parenthesized expression
            public Token(TokenType type, String before, String after, String value, int sourceIndex)
            {
                this.type = type;
                this.before = before;
                this.after = after;
                this.value = value;
                this.sourceIndex = sourceIndex;
            }

            public Token(TokenType type, String before, String after, String value)
            {
                this.type = type;
                this.before = before;
                this.after = after;
                this.value = value;
            }

            public Token() {
            }

            /**
             * Copies every field except tokens; parseMediaQuery uses it only for parts without
             * nested tokens.
             */
            public Token(Token token) {
                this.type = token.type;
                this.before = token.before;
                this.after = token.after;
                this.value = token.value;
                this.sourceIndex = token.sourceIndex;
            }

            /**
             * Lets parseMediaQuery reuse one scratch Token for every part; the result list holds
             * copies, so resetting leaves them unchanged.
             */
            public void reset() {
                this.type = null;
                this.before = null;
                this.after = null;
                this.value = null;
                this.sourceIndex = 0;
                this.tokens = null;
            }

            /**
             * A plain token matches only as a media type found in the list, or as a colon. Any
             * other kind does not match, including a Url token or a feature expression with no
             * nested tokens. The width is not used here.
             */
            public boolean matches(String[] media, int width) {
                if (this.type == TokenType.MediaType) {
                    return mediaInList(this.value, media);
                } else if (this.type == TokenType.Colon){
                    return true;
                } else
                    return false;
            }

            public String dump(String prefix) {
                return prefix + "["+ this.type + ": " + this.value + "]\n";
            }

            public String toString() {
                return	 "["+ this.type + ": " + this.value + "]\n";
            }
        }

        /**
         * Token with children, used for each comma-separated query and each parenthesized feature
         * expression.
         */
        public static class Container extends Token {
            public Container(TokenType type, String value, int sourceIndex,
                          ArrayList<Token> tokens, String before, String after) {
                this.type = type;
                this.value = value;
                this.sourceIndex = sourceIndex;
                this.tokens = tokens;
                this.before = before;
                this.after = after;
            }

            public Container(Token container) {
                this.type = container.type;
                this.value = container.value;
                this.sourceIndex = container.sourceIndex;
                this.tokens = container.tokens;
                this.before = container.before;
                this.after = container.after;
            }

            /**
             * Walks the children in order and stops at the first one that fails. Two flags tie a
             * min-width or max-width feature to the next Value token, and a Keyword 'not' inverts
             * the final result. Example with width 500 and children min-width, ':' and '600px':
             * the flag is set, the colon matches, and 600 > 500 makes the result false. Other
             * features set no flag, so their values are ignored and do not fail the query. An
             * empty child list matches.
             */
            public boolean matches(String[] media, int width) {
                boolean result = true;
                boolean negate = false;
                if (this.tokens != null) {
                    boolean minWidth = false;
                    boolean maxWidth = false;
                    for (Token n: this.tokens) {
                        if ((n.value != null) && (n.value.startsWith("-"))) return false; // vendor-prefixed values are not supported
                        if (n.type == TokenType.Keyword) { // only "not" matters here
                            if ("not".equals(n.value)) negate = true;
                        }
                        else if (n.type == TokenType.MediaFeature) {
                            if ("min-width".equals(n.value)) {
                                minWidth = true;
                            }
                            else if ("max-width".equals(n.value)) {
                                maxWidth = true;
                            }
                        } else
                        if (n.type == TokenType.Value) {
                            try {
                                double pvalue = parseDimensionValue(n.value);
                                // The flag is cleared once its value passes, so a later value is
                                // not compared against the same feature.
                                if (minWidth) {
                                    if (pvalue > width) {
                                        result = false;
                                        break;
                                    } else
                                        minWidth = false;
                                } else if (maxWidth) {
                                    if (pvalue < width) {
                                        result = false;
                                        break;
                                    } else
                                        maxWidth = false;
                                }
                            } catch (NumberFormatException e) {
                                if ((minWidth) || (maxWidth)) return false; // unparsable value in a width expression

                            }
                        }
                        else
                        {
                            // Media types, colons, nested containers and any other kind decide
                            // through their own matches method.
                            boolean res = n.matches(media, width);
                            if (!res) {
                                result = false;
                                break;
                            }
                        }
                    }
                }
                return negate ? !result : result;
            }

            /**
             * Children are indented one tab deeper than the container's own line.
             */
            public String dump(String prefix) {
                String result = prefix + "[" + this.type + "]\n";
                if (this.tokens != null) {
                    for (Token n: this.tokens) {
                        result += n.dump(prefix + "\t");
                    }
                }
                return result;
            }
            public String toString() {
                String result = "";
                if (this.tokens != null) {
                    for (Token n: this.tokens) {
                        result += "\t" + n.toString();
                    }
                }
                return result.trim() + "\n";
            }
        }

        /**
         * LEADING_WS and TRAILING_WS always find a match, possibly empty; they capture the
         * whitespace kept in each part's before and after fields.
         */
        Pattern LEADING_WS = Pattern.compile("^(\\s*)");
        Pattern TRAILING_WS = Pattern.compile("(\\s*)$");
        Pattern URL_PREFIX = Pattern.compile("^(\\s*)url\\s*\\(");
        /**
         * Mode stack for parseMediaFeature, held by this parser instance and cleared at the start
         * of each call.
         */
        Stack<Processing> modes = new Stack<Processing>();

        /**
         * Splits one feature expression at its first colon in plain mode into MediaFeature, Colon
         * and Value tokens, with offsets into the whole input counted from index. Example:
         * '(min-width: 600px)' at index 10 loses its parentheses (indexLocal 11) and yields
         * min-width at 11, the colon at 20 and 600px at 22; the value's before is the single
         * space. With no colon, only the MediaFeature token is returned, and it holds all the
         * inner text.
         */
        public ArrayList<Token> parseMediaFeature(String string, int index) {
            modes.clear();
            modes.add(new Processing());

            ArrayList<Token> result = new ArrayList<Token>();
            Token mediaFeature = null;
            String mediaFeatureStr = "";
            Token colon = null;
            Token mediaFeatureValue = null;
            int indexLocal = index;
            String stringNormalized = string;

            // Outer parentheses are stripped only when both ends are present, and the offset then
            // moves past the '('.
            if (string.startsWith("(") && string.endsWith(")")) {
                stringNormalized = string.substring(1, string.length() - 1);
                indexLocal++;
            }

            for (int i = 0; i < stringNormalized.length(); i++) {
                char ch = stringNormalized.charAt(i);

                // check if the character is in a string
                // or in interpolation
                if (ch == '\'' || ch == '\"') {
                    Processing currentMode = modes.peek();

                    // A quote opens a string only where the current mode enables calculation,
                    // which only an interpolation does. A matching unescaped quote closes the
                    // current string, and any other quote is plain text.
                    if (currentMode.isCalculationEnabled) {
                        modes.push(new Processing(ProcessingMode.Str, ch, false));
                    }
                    else if (ProcessingMode.Str == currentMode.mode &&
                                     currentMode.ch == ch && stringNormalized.charAt(i - 1) != '\\') {
                        modes.pop();
                    }
                }

                // Braces push and pop interpolation mode in any current mode, so a colon inside
                // braces is not taken as the separator.
                if (ch == '{') {
                    modes.push(new Processing(ProcessingMode.Interpolation, '\0', true));
                } else if (ch == '}') {
                    modes.pop();
                }

                Processing currentMode = modes.peek();

                // look for colon
                if (ProcessingMode.Normal == currentMode.mode && ch == ':') {
                    // All text after the colon becomes the value. Its sourceIndex skips the
                    // leading whitespace, and that same whitespace is the colon's after field.
                    String mediaFeatureValueStr = stringNormalized.substring(i + 1);

                    // clean up white spaces in the beginning and the end
                    Matcher mp = LEADING_WS.matcher(mediaFeatureValueStr);
                    Matcher ms = TRAILING_WS.matcher(mediaFeatureValueStr);

                    mediaFeatureValue = new Token(TokenType.Value,
                            mp.find() ? mediaFeatureValueStr.substring(mp.start(), mp.end()) : "",
                            ms.find() ? mediaFeatureValueStr.substring(ms.start(), ms.end()) : "",
                            mediaFeatureValueStr.trim());
                    mediaFeatureValue.sourceIndex = mediaFeatureValue.before.length() + i + 1 + indexLocal;
                    colon = new Token(TokenType.Colon, null, mediaFeatureValue.before, ":", i + indexLocal);
                    break;
                }
                else
                    mediaFeatureStr += ch;
            }

            // clean up white spaces in the beginning and the end
            Matcher mp = LEADING_WS.matcher(mediaFeatureStr);
            Matcher ms = TRAILING_WS.matcher(mediaFeatureStr);

            mediaFeature = new Token(TokenType.MediaFeature,
                    mp.find() ? mediaFeatureStr.substring(mp.start(), mp.end()) : "",
                    ms.find() ? mediaFeatureStr.substring(ms.start(), ms.end()) : "",
                    mediaFeatureStr.trim());
            mediaFeature.sourceIndex = mediaFeature.before.length() + indexLocal;
            result.add(mediaFeature);
            if (colon != null) {
                // The colon's before is filled in only now, once the feature's trailing whitespace
                // is known.
                colon.before = mediaFeature.after;
                result.add(colon);
            }
            if (mediaFeatureValue != null) {
                result.add(mediaFeatureValue);
            }
            return result;
        }

        /**
         * Splits one query into parts separated by whitespace, keeping parenthesized or braced
         * text together as one part, then infers the types the text alone does not give. Example:
         * 'screen and (min-width: 600px)' gives an untyped 'screen', the Keyword 'and' and a
         * feature-expression container. The second pass makes 'screen' a MediaType because the
         * next part is a Keyword.
         */
        public ArrayList<Token> parseMediaQuery(String string, int index) {
            ArrayList<Token> result = new ArrayList<Token>();
            int localLevel = 0; // parentheses level
            boolean elementEntered = false;
            Token element = new Token();

            for (int i = 0; i < string.length(); i++) {
                char ch = string.charAt(i);
                // Whitespace before a part collects in its before field, and a part starting with
                // '(' is a feature expression and raises the nesting level.
                if (!elementEntered) {
                    if (Character.isWhitespace(ch)){
                        element.before = (element.before == null ? "" : element.before) + ch;
                        continue;
                    }
                    else
                    {
                        if (ch == '(') {
                            element.type = TokenType.MediaFeatureExpression;
                            localLevel++;
                        }
                        element.value = "" + ch;
                        element.sourceIndex = index + i;
                        elementEntered = true;
                    }
                }
                else {
                    element.value += ch;
                    if (ch == '{' || ch == '(')
                        localLevel++;
                    if (ch == ')' || ch == '}')
                        localLevel--;
                }
                // A part ends at nesting level zero on a ')', at the last character, or before
                // whitespace, so '(a)(b)' gives two parts even without a space between them.
                if (elementEntered && localLevel == 0 &&
                        (ch == ')' ||
                        i == string.length() - 1 ||
                        Character.isWhitespace(string.charAt(i + 1)))) {

                    // The comparison is case-sensitive, so 'AND' stays untyped until the second
                    // pass.
                    if ("not".equals(element.value) ||
                                "only".equals(element.value) ||
                                "and".equals(element.value)) {

                        element.type = TokenType.Keyword;
                    }

                    if (TokenType.MediaFeatureExpression == element.type) {
                        element.tokens = parseMediaFeature(element.value, element.sourceIndex);
                    }

                    // The scratch element is copied before reset, as a Container when it has
                    // nested tokens, because the same object is reused for the next part.
                    result.add(element.tokens != null ? new Container(element) : new Token(element));
                    element.reset();
                    elementEntered = false;
                }
            }

            // Links each part's after to the next part's before, then types untyped parts from
            // their neighbours. After a feature expression comes a Keyword, after 'not' or 'only'
            // a MediaType, and after 'and' a feature expression. After a media type comes a
            // Keyword if a feature expression follows, otherwise a feature expression.
            for (int i=0;i<result.size(); i++) {
                element = result.get(i);
                // save delimiter
                if (i > 0)
                    result.get(i - 1).after = element.before;

                if (element.type == null) {
                    if (i > 0) {
                        if (TokenType.MediaFeatureExpression == result.get(i - 1).type) {
                            element.type = TokenType.Keyword;

                        } else if ("not".equals(result.get(i - 1).value) ||
                                    "only".equals(result.get(i - 1).value)) {

                            element.type = TokenType.MediaType;

                        } else if ("and".equals(result.get(i - 1).value)) {
                            element.type = TokenType.MediaFeatureExpression;

                        } else if (TokenType.MediaType == result.get(i - 1).type) {
                            if (result.size() <= i + 1) {
                                element.type = TokenType.MediaFeatureExpression;
                            } else
                                element.type = TokenType.MediaFeatureExpression == result.get(i + 1).type ?
                                        TokenType.Keyword : TokenType.MediaFeatureExpression;

                        }
                    }

                    // For the first part, the choice looks up to three parts ahead and may also
                    // type those parts, which later iterations then treat as already typed.
                    // Example: 'tv' alone becomes a MediaType, 'x y (color)' makes x a MediaType
                    // and y a Keyword, and 'x y z (color)' makes x a Keyword, y a MediaType and z
                    // a Keyword.
                    if (i == 0) {
                        if (result.size() <= i + 1)
                            element.type = TokenType.MediaType;
                        else if (result.size() > i + 1 && (
                                    TokenType.MediaFeatureExpression == result.get(i + 1).type ||
                                    TokenType.Keyword == result.get(i + 1).type))
                        {
                            element.type = TokenType.MediaType;
                        }
                        else if (result.size() > i + 2 &&
                                    TokenType.MediaFeatureExpression == result.get(i + 2).type)
                        {
                            element.type = TokenType.MediaType;
                            result.get(i + 1).type = TokenType.Keyword;
                        }
                        else if (result.size() > i + 2 && TokenType.Keyword == result.get(i + 2).type ) {
                            element.type = TokenType.Keyword;
                            result.get(i + 1).type = TokenType.MediaType;
                        }
                        else if (result.size() > i + 3 && TokenType.MediaFeatureExpression == result.get(i + 3).type) {
                            element.type = TokenType.Keyword;
                            result.get(i + 1).type = TokenType.MediaType;
                            result.get(i + 2).type = TokenType.Keyword;
                        }

                    }

                }
            }
            return result;
        }

        /**
         * Takes an optional leading url(...) as a Url token, then splits the rest on commas
         * outside parentheses into MediaQuery containers parsed by parseMediaQuery. The text after
         * the last comma is always added, so even an empty string gives one container. Example:
         * 'screen, print' gives 'screen' at 0 and 'print' at 8, whose before is one space.
         */
        public ArrayList<Token> parseMediaList(String string) {
            ArrayList<Token> result = new ArrayList<Token>();
            int interimIndex = 0;
            int levelLocal = 0; // parentheses level

            Matcher url = URL_PREFIX.matcher(string);
            String doesHaveUrl = url.find() ? url.group(0) : null;
            if (doesHaveUrl != null) {
                int i = url.end();
                // Count parentheses to find the end of the url
                for (int parenthesesLv = 1; parenthesesLv > 0; i++) {
                    char ch = string.charAt(i);
                    if (ch == '(') parenthesesLv++;
                    if (ch == ')') parenthesesLv--;
                }

                // url string
                String urlStr = string.substring(url.end(), i - 1).trim();

                // extract white spaces
                Matcher mp = LEADING_WS.matcher(string.substring(i));
                // The Url token's before holds all text up to and including 'url(', and its after
                // holds the whitespace following the ')'.
                result.add(0, new Token(TokenType.Url,
                        string.substring(0, url.end()),
                        mp.find() ? string.substring(i + mp.start(), i + mp.end()) : "",
                        urlStr, string.indexOf(urlStr, url.end())));

                // Comma splitting resumes after the url, so commas inside it do not split the
                // list.
                interimIndex = i;
            }

            // process
            for (int i = interimIndex; i < string.length(); i++) {
                char ch = string.charAt(i);

                if (ch == '(') levelLocal++;
                if (ch == ')') levelLocal--;

                // Only parentheses are counted here, not braces.
                if (levelLocal == 0 && ch == ',') {
                    String mediaQueryString = string.substring(interimIndex, i);
                    Matcher mp = LEADING_WS.matcher(mediaQueryString);
                    Matcher ms = TRAILING_WS.matcher(mediaQueryString);
                    String spaceBefore = mp.find() ? mediaQueryString.substring(mp.start(), mp.end()) : "";
                    result.add(new Container(TokenType.MediaQuery, mediaQueryString.trim(), interimIndex + spaceBefore.length(),
                            parseMediaQuery(mediaQueryString, interimIndex), spaceBefore,
                            ms.find() ? mediaQueryString.substring(ms.start(), ms.end()) : ""));

                    interimIndex = i + 1;
                }
            }
            // process the last part after the last comma
            String mediaQueryString = string.substring(interimIndex);
            Matcher mp = LEADING_WS.matcher(mediaQueryString);
            Matcher ms = TRAILING_WS.matcher(mediaQueryString);
            String spaceBefore = mp.find() ? mediaQueryString.substring(mp.start(), mp.end()):"";
            result.add(new Container(TokenType.MediaQuery, mediaQueryString.trim(), interimIndex + spaceBefore.length(),
                    parseMediaQuery(mediaQueryString, interimIndex), spaceBefore,
                    ms.find() ? mediaQueryString.substring(ms.start(), ms.end()):""));

            return result;
        }
    }

    /**
     * Converts a length to pixels. The leading run of digits, signs and dots is parsed as a
     * double, and the trimmed rest is the unit. Examples: '2em' gives 32, '1in' gives 72 × 1.35 =
     * 97.2, and '10%' and '3fr' stay 10 and 3. A bare number has an empty unit and throws
     * NumberFormatException like any unknown unit, as does text with no leading number.
     */
    public static double parseDimensionValue(String value) throws NumberFormatException {
      double pixelsPerPoint = 1.35;

      value = value.trim();
      int i = 0;
      for (; i < value.length(); i++) {
        char ch = value.charAt(i);
        if (Character.isDigit(ch) || ch == '-' || ch == '+' || ch == '.')
          continue;
        break;
      }
      String digiPart = value.substring(0, i);
      String unit = value.substring(i).trim();
      double result = Double.parseDouble(digiPart);
      if ("px".equals(unit)) {
        // already in pixels
      } else if ("em".equals(unit)) {
        result *= DEF_FONT_SIZE;
      } else if ("rem".equals(unit)) {
        result *= DEF_FONT_SIZE;
      } else if ("ex".equals(unit)) {
        result *= DEF_FONT_SIZE / 2;
      } else if ("%".equals(unit)) {
        // left unconverted
      } else if ("cm".equals(unit)) {
        // 1cm gives 28.35 × 1.35 = 38.2725.
        result *= 28.35 * pixelsPerPoint;
      } else if ("mm".equals(unit)) {
        result *= 2.835 * pixelsPerPoint;
      } else if ("in".equals(unit)) {
        result *= 72 * pixelsPerPoint;
      } else if ("pt".equals(unit)) {
        result *= pixelsPerPoint;
      } else if ("pa".equals(unit) || "pc".equals(unit)) {
        result *= 12 * pixelsPerPoint;
      } else if ("fr".equals(unit)) {
        // left unconverted
      } else {
        throw new NumberFormatException(value);
      }
      return result;
    }

    /**
     * Uses a fresh parser on each call.
     */
    public static ArrayList<MediaQueryParser.Token> parseMediaList(String css) {
        MediaQueryParser mqp = new MediaQueryParser();
        return mqp.parseMediaList(css);
    }

    /**
     * Exact, case-sensitive comparison; null entries are skipped.
     */
    private static boolean mediaInList(String label, String[] media) {
        for (int i = 0; i < media.length; i++) {
            if (media[i] != null && media[i].equals(label))
                return true;
        }
        return false;
    }

    /**
     * Accepts the list when any top-level node matches, so comma-separated queries are
     * alternatives, and a Url token never matches by itself. With debug set, prints the query with
     * runs of whitespace reduced to one space and says whether it was accepted.
     */
    public static boolean matches(String css, String[] media, int width, boolean debug) {
        MediaQueryParser mqp = new MediaQueryParser();
        ArrayList<MediaQueryParser.Token> nodes = mqp.parseMediaList(css);
        for (MediaQueryParser.Token node: nodes) {
            if (node.matches(media, width)) {
                if (debug)
                    System.out.println("'" + css.replaceAll("\\s{2,}", " ").trim() + "' media query accepted");
                return true;
            }
        }
        if (debug)
            System.out.println("'" + css.replaceAll("\\s{2,}", " ").trim() + "' media query refused");
        return false;
    }

    /**
     * Joins each top-level node's dump with ',\n'. parseMediaList always returns at least one
     * node, so the two characters removed at the end are the last separator.
     */
    public static String dump(String css) {
        ArrayList<MediaQueryParser.Token> nodes = parseMediaList(css);
        String result = "";
        for (MediaQueryParser.Token node: nodes) {
            result  += node.dump("").trim() + ",\n";
        }
        return result.substring(0, result.length() - 2);
    }

}

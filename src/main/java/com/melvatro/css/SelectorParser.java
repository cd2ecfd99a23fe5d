/*
 * Parses selector text by recursive descent over one shared cursor, pos, into text: group() splits
 * at commas, complex() chains compounds with combinators, compound() reads tag, id, class,
 * attribute and pseudo parts, and each of these helpers moves pos past what it consumed. The
 * resulting tree builds matchers that receive a pushElement call for each element opened, in
 * document order, and a popElement call when it closes, so any per-level state they keep (sibling
 * counts, open ancestors) has to be pushed and popped in step. A distance above 0 tells a matcher
 * that it is only following the element and may not report a match. The static helpers indexKey,
 * needsEveryElement, ancestorKeys and neverMatches inspect a parsed tree so that rules can be
 * indexed or dropped without running a matcher.
 */
package com.melvatro.css;

import com.melvatro.css.util.SMap;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Reads selector groups ("h1, div.note > p:first-child::before") into Selectors, and holds the
 * selector kinds that have no class of their own: compound selectors, class and attribute tests,
 * pseudo-classes and the descendant, child and adjacent sibling combinators. The general sibling
 * combinator is GeneralSiblingSelector, :matches() and :is() use MatchesMatcher.
 */
public class SelectorParser {

  /**
   * The class/attribute/pseudo-class field of the packed specificity: 256 counts one such
   * selector.
   */
  private static final int CLASS = 1 << 8;
  /**
   * The type/pseudo-element field: 1 counts one.
   */
  private static final int TYPE = 1;

  private final String text;
  /**
   * Index of the next unread char of text; every reader method leaves it just past what it
   * consumed.
   */
  private int pos;

  private SelectorParser(String text) {
    this.text = text;
  }

  /**
   * Parses a comma-separated group. Any part that cannot be read makes the whole group invalid,
   * as CSS requires.
   */
  public static Selector[] parseGroup(String text) throws CSSFormatException {
    SelectorParser p = new SelectorParser(text);
    List<Selector> result = p.group();
    p.skipWhitespace();
    // Anything left after the last complex selector, such as a stray ')' or "a b{" ending in '{',
    // makes the whole group fail.
    if (p.pos < p.text.length())
      throw new CSSFormatException("unexpected '" + p.text.charAt(p.pos) + "' in selector " + text);
    return result.toArray(new Selector[result.size()]);
  }

  /**
   * Empty text, or a trailing comma as in "a,", fails inside compound() with "selector expected",
   * because a selector must follow every comma.
   */
  private List<Selector> group() throws CSSFormatException {
    List<Selector> result = new ArrayList<Selector>();
    while (true) {
      skipWhitespace();
      result.add(complex());
      skipWhitespace();
      if (pos < text.length() && text.charAt(pos) == ',') {
        pos++;
        continue;
      }
      return result;
    }
  }

  /**
   * Combinators associate to the left: "a > b c" becomes Combinator(Combinator(a, b, '>'), c, '
   * '), so the rightmost compound is always the right side of the outermost node.
   */
  private Selector complex() throws CSSFormatException {
    Selector result = compound();
    while (true) {
      // start marks the position before any whitespace so that whitespace alone can be recognized
      // as the descendant combinator.
      int start = pos;
      skipWhitespace();
      // End of text, a comma or ')' closes this selector and is left unread for the caller.
      if (pos >= text.length() || text.charAt(pos) == ',' || text.charAt(pos) == ')') {
        pos = start;
        skipWhitespace();
        return result;
      }
      char c = text.charAt(pos);
      char combinator = ' ';
      if (c == '>' || c == '+' || c == '~') {
        combinator = c;
        pos++;
        skipWhitespace();
      } else if (pos == start) {
        throw new CSSFormatException("unexpected '" + c + "' in selector " + text);
      }
      Selector right = compound();
      if (combinator == '~')
        result = new GeneralSiblingSelector(result, right);
      else
        result = new CombinatorSelector(result, right, combinator);
    }
  }

  /**
   * The key is chosen as id over class over tag: "div.note" gives ".note" and "div.note#x" gives
   * "#x", whatever order the id and class are written in.
   */
  private Selector compound() throws CSSFormatException {
    CompoundSelector result = new CompoundSelector();
    boolean any = false;
    if (pos < text.length() && text.charAt(pos) == '*') {
      pos++;
      any = true;
      result.universal = true;
    } else if (pos < text.length() && isNameChar(text.charAt(pos))) {
      String name = ident();
      result.parts.add(new NamedElementSelector(null, name));
      result.key = name.toLowerCase();
      any = true;
    }
    while (pos < text.length()) {
      char c = text.charAt(pos);
      // A pseudo-element ends the compound; only a following ':' part is still read, and a second
      // pseudo-element there is rejected below.
      if (result.pseudoElement != null && c != ':')
        break;
      if (c == '#') {
        pos++;
        String id = ident();
        result.parts.add(new IdSelector(id));
        result.key = "#" + id.toLowerCase();
      } else if (c == '.') {
        pos++;
        String name = ident();
        result.parts.add(new AttributeSelector("class", "~=", name));
        if (result.key == null || !result.key.startsWith("#"))
          result.key = "." + name.toLowerCase();
      } else if (c == '[') {
        pos++;
        result.parts.add(attribute());
      } else if (c == ':') {
        pos++;
        boolean element = false;
        if (pos < text.length() && text.charAt(pos) == ':') {
          pos++;
          element = true;
        }
        String name = ident().toLowerCase();
        // The legacy single-colon forms :before, :after, :first-line, :first-letter and :marker
        // are also read as pseudo-elements.
        if (element || name.equals("before") || name.equals("after")
          || name.equals("first-line") || name.equals("first-letter") || name.equals("marker")) {
          if (result.pseudoElement != null)
            throw new CSSFormatException("two pseudo-elements in selector " + text);
          result.pseudoElement = name;
        } else {
          String args = null;
          if (pos < text.length() && text.charAt(pos) == '(') {
            args = parenthesized();
          }
          Selector pseudo = pseudoClass(name, args);
          result.parts.add(pseudo);
          // A single pseudo-class that can never match marks the whole compound, so neverMatches()
          // drops the rule without building a matcher.
          if (pseudo instanceof PseudoClassSelector && ((PseudoClassSelector) pseudo).neverMatches())
            result.never = true;
          if (!(pseudo instanceof AttributeSelector)
            && !name.equals("link") && !name.equals("any-link")) {
            // position among siblings, or selectors inside: followed element by element
            result.everyElement = true;
          }
        }
      } else {
        break;
      }
      any = true;
    }
    // A compound must hold at least one part; a lone "::before" is accepted because the
    // pseudo-element branch also sets any.
    if (!any)
      throw new CSSFormatException("selector expected in " + text);
    return result;
  }

  /**
   * Grammar: [name], or [name op value] with an optional i flag before ']'. An unquoted value must
   * be an ident, so [x=] fails with "name expected".
   */
  private Selector attribute() throws CSSFormatException {
    skipWhitespace();
    String name = ident().toLowerCase();
    skipWhitespace();
    if (pos >= text.length())
      throw new CSSFormatException("unclosed [ in selector " + text);
    char c = text.charAt(pos);
    if (c == ']') {
      pos++;
      return new AttributeSelector(name, null, null);
    }
    String op;
    if (c == '=') {
      op = "=";
      pos++;
    } else if ("~|^$*".indexOf(c) >= 0 && pos + 1 < text.length() && text.charAt(pos + 1) == '=') {
      op = text.substring(pos, pos + 2);
      pos += 2;
    } else {
      throw new CSSFormatException("bad attribute selector in " + text);
    }
    skipWhitespace();
    String value;
    if (pos < text.length() && (text.charAt(pos) == '"' || text.charAt(pos) == '\'')) {
      value = string();
    } else {
      value = ident();
    }
    skipWhitespace();
    boolean ignoreCase = false;
    // The i flag turns on case-insensitive comparison; class tests are already case-insensitive,
    // so the |= below can only switch it on, never off.
    if (pos < text.length() && (text.charAt(pos) == 'i' || text.charAt(pos) == 'I')) {
      ignoreCase = true;
      pos++;
      skipWhitespace();
    }
    if (pos >= text.length() || text.charAt(pos) != ']')
      throw new CSSFormatException("unclosed [ in selector " + text);
    pos++;
    AttributeSelector result = new AttributeSelector(name, op, value);
    result.ignoreCase |= ignoreCase;
    return result;
  }

  private Selector pseudoClass(String name, String args) throws CSSFormatException {
    if (args != null) {
      if (name.equals("not")) {
        // The argument of :not() is parsed as a full comma group with its own parser; a bad inner
        // selector makes this selector fail too.
        Selector[] inner = parseGroup(args);
        return new PseudoClassSelector(name, args, inner, 0, 0);
      } else if (name.equals("matches") || name.equals("is") || name.equals("any")
        || name.equals("-webkit-any") || name.equals("-moz-any")) {
        // :matches(), :is() and the vendor :any() forms all build the same selector; only :where()
        // is built weightless.
        return new MatchesSelector(parseGroup(args), false);
      } else if (name.equals("where")) {
        return new MatchesSelector(parseGroup(args), true);
      } else if (name.equals("nth-child") || name.equals("nth-of-type")) {
        int[] ab = nth(args.trim().toLowerCase());
        return new PseudoClassSelector(name, args, null, ab[0], ab[1]);
      } else if (name.equals("lang")) {
        // :lang(en) becomes [lang|=en], which matches "en" and "en-US" only on the element's own
        // lang attribute.
        return new AttributeSelector("lang", "|=", args.trim());
      }
      return new PseudoClassSelector(name, args, null, 0, 0);
    }
    // :first-child is nth-child with a = 0 and b = 1, so it matches only index 1; :first-of-type
    // is treated the same way among same-named siblings.
    if (name.equals("first-child"))
      return new PseudoClassSelector("nth-child", "1", null, 0, 1);
    if (name.equals("first-of-type"))
      return new PseudoClassSelector("nth-of-type", "1", null, 0, 1);
    return new PseudoClassSelector(name, null, null, 0, 0);
  }

  /**
   * Reads an+b, odd or even into {a, b}.
   */
  private int[] nth(String s) throws CSSFormatException {
    try {
      if (s.equals("odd"))
        return new int[]{2, 1};
      if (s.equals("even"))
        return new int[]{2, 0};
      // Spaces are removed so that "2n + 1" and "2n+1" both give {2, 1}. Further examples: "-n+3"
      // gives {-1, 3}, "n" gives {1, 0}, "+5" gives {0, 5}.
      s = s.replace(" ", "");
      int n = s.indexOf('n');
      if (n < 0)
        return new int[]{0, Integer.parseInt(s.startsWith("+") ? s.substring(1) : s)};
      String a = s.substring(0, n);
      String b = s.substring(n + 1);
      // A bare "n" or "+n" gives a = 1, "-n" gives a = -1; otherwise the text before 'n' is parsed
      // as the integer a.
      int av = a.isEmpty() || a.equals("+") ? 1 : a.equals("-") ? -1 : Integer.parseInt(a.startsWith("+") ? a.substring(1) : a);
      int bv = b.isEmpty() ? 0 : Integer.parseInt(b.startsWith("+") ? b.substring(1) : b);
      return new int[]{av, bv};
    } catch (NumberFormatException e) {
      throw new CSSFormatException("bad :nth-child argument " + s);
    }
  }

  /**
   * Entered with pos on '('; returns the text between it and its matching ')' and leaves pos after
   * that ')'. For ":not(.a, [t=')'])" it returns ".a, [t=')']": the quoted ')' is skipped and
   * nested parentheses are counted in depth.
   */
  private String parenthesized() throws CSSFormatException {
    int depth = 0;
    int start = pos + 1;
    for (; pos < text.length(); pos++) {
      char c = text.charAt(pos);
      if (c == '\\') {
        // Skips the escaped char so that "\)" does not close the group.
        pos++;
      } else if (c == '"' || c == '\'') {
        string();
        // string() leaves pos after the closing quote; stepping back one lets the loop's pos++
        // land there.
        pos--;
      } else if (c == '(') {
        depth++;
      } else if (c == ')') {
        depth--;
        if (depth == 0) {
          pos++;
          return text.substring(start, pos - 1);
        }
      }
    }
    throw new CSSFormatException("unclosed ( in selector " + text);
  }

  /**
   * Entered on the opening quote, either ' or "; the same quote closes the string and escapes are
   * decoded into the result. A string with no closing quote fails.
   */
  private String string() throws CSSFormatException {
    char q = text.charAt(pos++);
    StringBuilder sb = new StringBuilder();
    while (pos < text.length()) {
      char c = text.charAt(pos++);
      if (c == q)
        return sb.toString();
      if (c == '\\' && pos < text.length()) {
        pos = escape(sb, pos);
      } else {
        sb.append(c);
      }
    }
    throw new CSSFormatException("unclosed string in selector " + text);
  }

  private String ident() throws CSSFormatException {
    StringBuilder sb = new StringBuilder();
    while (pos < text.length()) {
      char c = text.charAt(pos);
      // A backslash as the last char is not taken as an escape and ends the name.
      if (c == '\\' && pos + 1 < text.length()) {
        pos = escape(sb, pos + 1);
      } else if (isNameChar(c)) {
        sb.append(c);
        pos++;
      } else {
        break;
      }
    }
    if (sb.length() == 0)
      throw new CSSFormatException("name expected at " + pos + " in selector " + text);
    return sb.toString();
  }

  /**
   * Reads the escape whose first character (after the backslash) is at start: up to six hex
   * digits and one optional space give a code point, any other character stands for itself.
   */
  private int escape(StringBuilder sb, int start) {
    // Example: for "\31 23" the hex run "31" gives code point 0x31 ('1'), the single space after
    // it is consumed, and "23" is then read as ordinary name chars, so the name is "123".
    int i = start;
    while (i < text.length() && i - start < 6 && Character.digit(text.charAt(i), 16) >= 0)
      i++;
    if (i == start) {
      sb.append(text.charAt(start));
      return start + 1;
    }
    int cp = Integer.parseInt(text.substring(start, i), 16);
    // Code point 0 and values beyond the Unicode range become U+FFFD, the replacement character.
    sb.appendCodePoint(cp == 0 || cp > Character.MAX_CODE_POINT ? 0xFFFD : cp);
    if (i < text.length() && Character.isWhitespace(text.charAt(i)))
      i++;
    return i;
  }

  private static boolean isNameChar(char c) {
    // Digits are accepted anywhere, including the first char, and every non-ASCII char counts as a
    // name char.
    return Character.isLetterOrDigit(c) || c == '-' || c == '_' || c > 127;
  }

  private void skipWhitespace() {
    while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
      pos++;
  }

  /**
   * The key an element must carry for the selector to match it: "#id", ".class" (both in lower
   * case) or a tag name, taken from the last compound; null when there is none.
   */
  public static String indexKey(Selector selector) {
    if (selector instanceof CompoundSelector)
      return ((CompoundSelector) selector).key;
    // Only the rightmost compound names the element being matched; for selectors of other kinds,
    // such as the general sibling selector, no key is given.
    if (selector instanceof CombinatorSelector)
      return indexKey(((CombinatorSelector) selector).right);
    return null;
  }

  /**
   * True when matching needs the matcher to follow every element in order: the selector looks at
   * siblings or at positions among them, or has no key. Other selectors depend on the element and
   * its ancestors only.
   */
  public static boolean needsEveryElement(Selector selector) {
    if (selector instanceof CompoundSelector)
      return ((CompoundSelector) selector).everyElement || ((CompoundSelector) selector).key == null;
    if (selector instanceof CombinatorSelector) {
      CombinatorSelector c = (CombinatorSelector) selector;
      // '+' depends on the previous sibling, so the matcher must see every element. Selectors of
      // any other kind fall through to true.
      return c.combinator == '+' || needsEveryElement(c.left) || needsEveryElement(c.right);
    }
    return true;
  }

  /**
   * The keys (as indexKey gives them) that the element's ancestors must carry for the selector to
   * match: those of the compounds left of descendant and child combinators.
   */
  public static List<String> ancestorKeys(Selector selector) {
    // Example: "ul.menu > li a" gives ["li", ".menu"], nearest ancestor first; a compound without
    // a key adds nothing.
    List<String> result = new ArrayList<String>();
    while (selector instanceof CombinatorSelector) {
      CombinatorSelector c = (CombinatorSelector) selector;
      // A '+' step relates siblings rather than ancestors, so collecting stops there.
      if (c.combinator != ' ' && c.combinator != '>')
        break;
      Selector left = c.left;
      String key = indexKey(left);
      if (key != null)
        result.add(key);
      selector = left;
    }
    return result;
  }

  /**
   * True when the selector holds a pseudo-class that never matches on paper (:hover, :focus,
   * :last-child, ...), so that its rule can be left out.
   */
  public static boolean neverMatches(Selector selector) {
    if (selector instanceof CompoundSelector)
      return ((CompoundSelector) selector).never;
    if (selector instanceof CombinatorSelector)
      return neverMatches(((CombinatorSelector) selector).left) || neverMatches(((CombinatorSelector) selector).right);
    return false;
  }

  /**
   * Simple selectors that must all match one element, optionally followed by a pseudo-element.
   */
  static class CompoundSelector extends Selector {

    /**
     * Set by compound() when a pseudo-class part can never match.
     */
    boolean never;
    List<Selector> parts = new ArrayList<Selector>();
    /**
     * Set only when the compound starts with '*'.
     */
    boolean universal;
    String pseudoElement;
    /**
     * The index key chosen in compound(), already in lower case; null when the compound has no
     * tag, id or class.
     */
    String key;
    /**
     * Set for pseudo-classes whose result depends on sibling order or on inner selectors, which
     * means the matcher must be fed every element.
     */
    boolean everyElement;

    public ElementMatcher getElementMatcher() throws CSSFormatException {
      ElementMatcher[] matchers = new ElementMatcher[parts.size()];
      for (int i = 0; i < matchers.length; i++)
        matchers[i] = parts.get(i).getElementMatcher();
      return new CompoundMatcher(this, matchers);
    }

    public int getSpecificity() throws CSSFormatException {
      // A pseudo-element counts one in the type field; each part then adds its own weight, for
      // example ".a.b::before" gives 2 * 256 + 1 = 513.
      int result = pseudoElement != null ? TYPE : 0;
      for (Selector s : parts)
        result = addSpecificity(result, s.getSpecificity());
      return result;
    }

    public void serialize(PrintWriter out) {
      if (universal || parts.isEmpty())
        out.print("*");
      for (Selector s : parts) {
        if (s instanceof AttributeSelector || s instanceof IdSelector || s instanceof NamedElementSelector)
          s.serialize(out);
        else {
          out.print(":");
          s.serialize(out);
        }
      }
      if (pseudoElement != null)
        out.print("::" + pseudoElement);
    }
  }

  static class CompoundMatcher extends ElementMatcher {

    private ElementMatcher[] matchers;
    private String pseudoElement;

    CompoundMatcher(CompoundSelector selector, ElementMatcher[] matchers) {
      super(selector);
      this.matchers = matchers;
      this.pseudoElement = selector.pseudoElement;
    }

    /**
     * Only the element actually being tested (distance 0) can match, and only when it has a name;
     * a match carries the compound's pseudo-element, if it has one.
     */
    public MatchResult pushElement(String namespace, String name, SMap attrs, int distance) throws CSSFormatException {
      // Every part is pushed, matched or not, so that all of them stay in step with popElement.
      boolean match = distance == 0 && name != null;
      for (int i = 0; i < matchers.length; i++) {
        if (matchers[i].pushElement(namespace, name, attrs, distance) == null)
          match = false;
      }
      if (!match)
        return null;
      // MatchResult.ALWAYS stands for a plain match; a compound with a pseudo-element instead
      // returns a result that names it.
      return pseudoElement == null ? MatchResult.ALWAYS : new MatchResult(pseudoElement);
    }

    public void popElement() {
      for (int i = 0; i < matchers.length; i++)
        matchers[i].popElement();
    }
  }

  /**
   * [name], [name=value], [name~=value], [name|=value], [name^=value], [name$=value] and
   * [name*=value]; a class selector is [class~=name]. Class names are compared ignoring case,
   * since the HTML parser may have lowered them.
   */
  static class AttributeSelector extends Selector {

    private String name;
    private String op;
    private String value;
    boolean ignoreCase;

    AttributeSelector(String name, String op, String value) {
      this.name = name;
      this.op = op;
      this.value = value;
      // Class names are compared ignoring case by default; other attributes only when the i flag
      // was given.
      this.ignoreCase = "class".equals(name);
    }

    public ElementMatcher getElementMatcher() {
      return new ElementMatcher(this) {
        public MatchResult pushElement(String namespace, String elementName, SMap attrs, int distance) {
          // Without attributes, or when the element is not the one being tested, this reports no
          // match.
          if (attrs == null || distance > 0)
            return null;
          Object v = attrs.get(name);
          return v != null && test(v.toString()) ? MatchResult.ALWAYS : null;
        }

        public void popElement() {
          // nothing to restore
        }
      };
    }

    /**
     * A null op tests only that the attribute is present.
     */
    boolean test(String actual) {
      if (op == null)
        return true;
      if (op.equals("~=")) {
        // a whitespace-separated word equal to the value
        int n = value.length();
        // Example: for value "note", "big note" matches at i = 4, where it is preceded by a space
        // and reaches the end, but "notebook" does not because 'b' follows. An empty value never
        // matches.
        for (int i = 0; n > 0 && i + n <= actual.length(); i++) {
          if ((i == 0 || Character.isWhitespace(actual.charAt(i - 1)))
            && actual.regionMatches(ignoreCase, i, value, 0, n)
            && (i + n == actual.length() || Character.isWhitespace(actual.charAt(i + n))))
            return true;
        }
        return false;
      }
      // Both sides are lower-cased for the remaining operators, whereas ~= above compares through
      // regionMatches.
      String a = ignoreCase ? actual.toLowerCase() : actual;
      String v = ignoreCase ? value.toLowerCase() : value;
      if (op.equals("="))
        return a.equals(v);
      // Example: value "en" matches "en" and "en-US" but not "eng".
      if (op.equals("|="))
        return a.equals(v) || a.startsWith(v + "-");
      // For ^=, $= and *= an empty value matches nothing, as CSS requires.
      if (v.isEmpty())
        return false;
      if (op.equals("^="))
        return a.startsWith(v);
      if (op.equals("$="))
        return a.endsWith(v);
      return a.contains(v);
    }

    public int getSpecificity() {
      return CLASS;
    }

    public void serialize(PrintWriter out) {
      if ("class".equals(name) && "~=".equals(op)) {
        out.print("." + value);
      } else {
        out.print("[" + name + (op == null ? "" : op + "\"" + value + "\"") + "]");
      }
    }
  }

  /**
   * :first-child and :nth-child(an+b) count the element among its siblings, :first-of-type and
   * :nth-of-type(an+b) among its siblings of the same name, :root is the
   * outermost element, :link an a or area with an href, and :not() inverts its selectors.
   * Pseudo-classes of user interaction (:hover, :focus, :visited, ...) and those that need
   * elements not yet read (:last-child, :empty, ...) never match.
   */
  static class PseudoClassSelector extends Selector {

    private String name;
    private String args;
    private Selector[] inner;
    private int a;
    private int b;

    PseudoClassSelector(String name, String args, Selector[] inner, int a, int b) {
      this.name = name;
      this.args = args;
      this.inner = inner;
      this.a = a;
      this.b = b;
    }

    public ElementMatcher getElementMatcher() throws CSSFormatException {
      if (name.equals("nth-child")) {
        return new ElementMatcher(this) {
          private int count;
          private Stack<Integer> counts = new Stack<Integer>();

          public MatchResult pushElement(String namespace, String elementName, SMap attrs, int distance) {
            // count holds how many siblings have been pushed so far at this level, so
            // pre-incrementing gives this element's 1-based position. A push without a name still
            // takes up a position.
            int index = ++count;
            counts.push(count);
            // Children count from zero; the parent level's count is kept on the stack and restored
            // by popElement.
            count = 0;
            if (distance > 0 || elementName == null)
              return null;
            return isNth(index) ? MatchResult.ALWAYS : null;
          }

          public void popElement() {
            count = counts.isEmpty() ? 0 : counts.pop();
          }
        };
      }
      if (name.equals("nth-of-type")) {
        return new ElementMatcher(this) {
          private Map<String, Integer> count = new HashMap<String, Integer>();
          private Stack<Map<String, Integer>> counts = new Stack<Map<String, Integer>>();

          public MatchResult pushElement(String namespace, String elementName, SMap attrs, int distance) {
            // The counts are kept per element name; a push without a name neither counts nor reads
            // one.
            Integer seen = elementName == null ? null : count.get(elementName);
            int index = seen == null ? 1 : seen + 1;
            if (elementName != null)
              count.put(elementName, index);
            // As with nth-child, the sibling counts of this level are stacked and the children
            // start with an empty map.
            counts.push(count);
            count = new HashMap<String, Integer>();
            if (distance > 0 || elementName == null)
              return null;
            return isNth(index) ? MatchResult.ALWAYS : null;
          }

          public void popElement() {
            count = counts.isEmpty() ? new HashMap<String, Integer>() : counts.pop();
          }
        };
      }
      if (name.equals("root")) {
        return new ElementMatcher(this) {
          private int depth;

          public MatchResult pushElement(String namespace, String elementName, SMap attrs, int distance) {
            depth++;
            // Only the first element pushed at the outermost level matches; later top-level
            // elements are pushed at depth 1 again and would match too.
            return depth == 1 && distance == 0 && elementName != null ? MatchResult.ALWAYS : null;
          }

          public void popElement() {
            if (depth > 0)
              depth--;
          }
        };
      }
      if (name.equals("link") || name.equals("any-link")) {
        return new ElementMatcher(this) {
          public MatchResult pushElement(String namespace, String elementName, SMap attrs, int distance) {
            // Only a or area elements with an href attribute count as links.
            if (distance > 0 || attrs == null || !("a".equals(elementName) || "area".equals(elementName)))
              return null;
            return attrs.get("href") != null ? MatchResult.ALWAYS : null;
          }

          public void popElement() {
            // nothing to restore
          }
        };
      }
      if (name.equals("not") && inner != null) {
        final ElementMatcher[] matchers = new ElementMatcher[inner.length];
        for (int i = 0; i < inner.length; i++)
          matchers[i] = inner[i].getElementMatcher();
        return new ElementMatcher(this) {
          public MatchResult pushElement(String namespace, String elementName, SMap attrs, int distance) throws CSSFormatException {
            boolean matched = false;
            // Every inner matcher is pushed, even after one has matched, so that all of them stay
            // in step with popElement.
            for (int i = 0; i < matchers.length; i++) {
              if (matchers[i].pushElement(namespace, elementName, attrs, distance) != null)
                matched = true;
            }
            return distance == 0 && elementName != null && !matched ? MatchResult.ALWAYS : null;
          }

          public void popElement() {
            for (int i = 0; i < matchers.length; i++)
              matchers[i].popElement();
          }
        };
      }
      return new DummyElementMatcher(this);
    }

    /**
     * True for every name without a matcher of its own above, whose matcher is then a
     * DummyElementMatcher.
     */
    boolean neverMatches() {
      return !(name.equals("nth-child") || name.equals("nth-of-type") || name.equals("root")
        || name.equals("link") || name.equals("any-link") || (name.equals("not") && inner != null));
    }

    /**
     * Tests whether index = a*n + b for some n >= 0.
     */
    private boolean isNth(int index) {
      if (a == 0)
        return index == b;
      // Example: for 2n+1 and index 5, n = 4, which divides by 2 with quotient 2 >= 0, so it
      // matches. For -n+3 and index 4, n = 1 gives quotient -1, so no match; index 3 gives
      // quotient 0, a match.
      int n = index - b;
      return n % a == 0 && n / a >= 0;
    }

    public int getSpecificity() throws CSSFormatException {
      // :not() weighs as the heaviest of its selectors; every other pseudo-class weighs one class.
      if (inner != null) {
        int max = 0;
        for (Selector s : inner)
          max = Math.max(max, s.getSpecificity());
        return max;
      }
      return CLASS;
    }

    public void serialize(PrintWriter out) {
      out.print(name);
      if (args != null)
        out.print("(" + args + ")");
    }
  }

  /**
   * :matches(), :is() and :any(): any one of the selectors; weighs as the heaviest of them.
   * :where() is the same with no weight.
   */
  static class MatchesSelector extends Selector {

    private Selector[] params;
    private boolean weightless;

    MatchesSelector(Selector[] params, boolean weightless) {
      this.params = params;
      this.weightless = weightless;
    }

    public ElementMatcher getElementMatcher() throws CSSFormatException {
      return new MatchesMatcher(this, params);
    }

    public int getSpecificity() throws CSSFormatException {
      int max = 0;
      for (Selector s : params)
        max = Math.max(max, s.getSpecificity());
      // All parameters are still weighed even for :where(), so an error in computing their weight
      // is raised either way.
      return weightless ? 0 : max;
    }

    public void serialize(PrintWriter out) {
      out.print(weightless ? "where(" : "matches(");
      for (int i = 0; i < params.length; i++) {
        if (i > 0)
          out.print(",");
        params[i].serialize(out);
      }
      out.print(")");
    }
  }

  /**
   * The descendant (' '), child ('>') and adjacent sibling ('+') combinators.
   */
  static class CombinatorSelector extends Selector {

    private Selector left;
    private Selector right;
    private char combinator;

    CombinatorSelector(Selector left, Selector right, char combinator) {
      this.left = left;
      this.right = right;
      this.combinator = combinator;
    }

    public ElementMatcher getElementMatcher() throws CSSFormatException {
      return new CombinatorMatcher(this, left.getElementMatcher(), right.getElementMatcher(), combinator);
    }

    public int getSpecificity() throws CSSFormatException {
      return addSpecificity(left.getSpecificity(), right.getSpecificity());
    }

    public void serialize(PrintWriter out) {
      left.serialize(out);
      out.print(combinator == ' ' ? " " : " " + combinator + " ");
      right.serialize(out);
    }
  }

  static class CombinatorMatcher extends ElementMatcher {

    private ElementMatcher left;
    private ElementMatcher right;
    private char combinator;

    /** For ' ': how many open elements match left. */
    private int openMatches;
    /** For '>': whether the parent matched left. For '+': whether the previous sibling did. */
    private boolean flag;
    /**
     * One saved value per open element, restored on pop; the array doubles when full, so there is
     * no limit on depth.
     */
    private boolean[] state = new boolean[16];
    private int depth;

    CombinatorMatcher(Selector selector, ElementMatcher left, ElementMatcher right, char combinator) {
      super(selector);
      this.left = left;
      this.right = right;
      this.combinator = combinator;
    }

    public MatchResult pushElement(String namespace, String name, SMap attrs, int distance) throws CSSFormatException {
      MatchResult l = left.pushElement(namespace, name, attrs, distance);
      // A left match that carries a pseudo-element does not count, since the pseudo-element is not
      // a real element that could be an ancestor or sibling.
      boolean leftMatched = l != null && l.getPseudoElement() == null;
      boolean allowed;
      if (combinator == ' ') {
        // The count is read before this element adds to it, so an element is never treated as its
        // own ancestor.
        allowed = openMatches > 0;
        if (leftMatched)
          openMatches++;
        push(leftMatched);
      } else if (combinator == '>') {
        // Example for "ul > li": pushing ul sets flag true; pushing li reads allowed = true, saves
        // true and sets flag false for li's children; popping li restores true for ul's other
        // children.
        allowed = flag;
        push(flag);
        flag = leftMatched;
      } else {
        // Example for "h1 + p": pushing h1 saves true; popping h1 restores flag = true, so the p
        // pushed next is allowed.
        allowed = flag;
        push(leftMatched);
        // the children of this element have no previous sibling yet
        flag = false;
      }
      // The right matcher is always pushed to keep its state in step; when it is not allowed,
      // distance 1 keeps it from reporting a match, and its result is dropped anyway.
      MatchResult r = right.pushElement(namespace, name, attrs, allowed ? distance : 1);
      return allowed ? r : null;
    }

    private void push(boolean value) {
      if (depth == state.length)
        state = java.util.Arrays.copyOf(state, depth * 2);
      state[depth++] = value;
    }

    public void popElement() {
      left.popElement();
      right.popElement();
      if (depth == 0)
        return;
      // Depth 0 means nothing was saved for this element, so there is no state to restore.
      boolean saved = state[--depth];
      if (combinator == ' ') {
        if (saved)
          openMatches--;
      } else {
        // '>': back to the parent's own flag; '+': the next sibling sees whether this one matched
        flag = saved;
      }
    }
  }

}

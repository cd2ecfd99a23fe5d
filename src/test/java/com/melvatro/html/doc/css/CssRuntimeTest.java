/*
 * Exercises CssRuntime end to end: sheets are parsed first, then elements are pushed in document
 * order and getStyle returns the property map computed for the element on top. The push/pop stack
 * is the state every test shares; pushes and pops must pair like open and close tags, because
 * child, sibling and first-child selectors are matched against what was pushed and popped before.
 * The tests cover specificity and order, the ranking of !important, style attributes, rules and
 * HTML presentational attributes, shorthand and var() expansion, media filtering and error
 * reporting.
 */
package com.melvatro.html.doc.css;

import com.melvatro.css.CSSName;
import com.melvatro.css.CSSParsingError;
import com.melvatro.css.util.Attributes;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlConstants;
import com.melvatro.html.parser.HtmlTag;
import org.junit.jupiter.api.Test;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CssRuntimeTest {

  private static CssRuntime runtime() {
    // Only the fourth and fifth arguments differ from the runtime built in
    // mediaRulesAndSheetsAreFiltered under which @media print rules apply.
    return new CssRuntime(null, (short) 0, -1, true, false, false, false);
  }

  /**
   * Takes alternating name and value strings; an odd count throws ArrayIndexOutOfBoundsException
   * when reading nameValue[i + 1].
   */
  private static Attributes attrs(String... nameValue) {
    Attributes a = new Attributes();
    for (int i = 0; i < nameValue.length; i += 2)
      a.addAttribute(nameValue[i], nameValue[i + 1]);
    return a;
  }

  /**
   * The element stays on the stack after its style is read, so the caller must pop it before
   * pushing a sibling; local is the text of a style attribute, or null.
   */
  private static Map style(CssRuntime css, HtmlTag tag, Attributes a, String local) throws Exception {
    css.push(tag, a);
    return css.getStyle(local);
  }

  private static Length px(float v) {
    return new Length(Length.Type.Fixed, v);
  }

  private static List<CSSParsingError> errors(CssRuntime css) {
    List<CSSParsingError> result = new ArrayList<CSSParsingError>();
    // errors() returns a raw Iterator, so each element is cast.
    for (Iterator i = css.errors(); i.hasNext(); )
      result.add((CSSParsingError) i.next());
    return result;
  }

  @Test
  void selectorsMatchAndCascadeBySpecificityThenOrder() throws Exception {
    CssRuntime css = runtime();
    css.parseStyleSheet("p { color: red } .note { color: #008000 } #x { color: blue } p { color: yellow }\n"
      + "div > p.note { margin-left: 5px } div p { text-indent: 3px }\n"
      + "h1 + p { font-weight: bold } h1 ~ p { font-style: italic } [lang|=en] { direction: rtl }\n"
      + "p:first-child { word-spacing: 2px } p:not(.note) { letter-spacing: 1px }\n"
      + "p::before { content: \"\\201C\" attr(title) }", null, null, ":1");
    // The stack is html > body > div; the h1 is pushed and popped so that it becomes the previous
    // sibling of the first p.
    css.push(HtmlConstants.HTML, null);
    css.push(HtmlConstants.BODY, null);
    css.push(HtmlConstants.DIV, null);
    Map h1 = style(css, HtmlConstants.H1, null, null);
    css.pop();
    // This p matches div > p.note, h1 + p, h1 ~ p and [lang|=en], since en-GB starts with en
    // followed by a hyphen; #x outranks both the class and the type rules for color.
    Map first = style(css, HtmlConstants.P, attrs("class", "note", "id", "x", "lang", "en-GB"), null);
    assertEquals(Color.getColor("blue"), first.get("color"));
    assertEquals(px(5), first.get("margin-left"));
    assertEquals(px(3), first.get("text-indent"));
    assertEquals(CSSName.getCSSName("bold"), first.get("font-weight"));
    assertEquals(CSSName.getCSSName("italic"), first.get("font-style"));
    assertEquals(CSSName.RTL, first.get("direction"));
    assertNull(first.get("word-spacing"), "the h1 is the first child");
    // p:not(.note) is excluded by the note class.
    assertNull(first.get("letter-spacing"));
    assertNull(first.get("content"));
    // The content property lands on the ::before style, not on the element; the escape becomes one
    // character and attr(title) adds nothing because there is no title attribute.
    assertEquals("\u201C", css.getPseudoElementStyle("before").get("content").toString());
    assertTrue(css.getPseudoElementStyle("after").isEmpty());
    css.pop();
    // Its previous sibling is now a p, so h1 + p fails while h1 ~ p still matches.
    Map second = style(css, HtmlConstants.P, attrs("class", "note"), null);
    assertEquals(Color.getColor(0x008000), second.get("color"), "a class beats a later type rule");
    assertNull(second.get("font-weight"), "the previous sibling is no h1");
    assertEquals(CSSName.getCSSName("italic"), second.get("font-style"));
    css.pop();
    css.push(HtmlConstants.SPAN, null);
    // This p sits inside a span, so div p still matches through the ancestor chain, and as the
    // span's only child it satisfies p:first-child.
    Map nested = style(css, HtmlConstants.P, attrs("class", "note"), null);
    assertNull(nested.get("margin-left"), "not a child of the div");
    assertEquals(px(3), nested.get("text-indent"));
    assertNull(nested.get("font-style"), "no h1 among its siblings");
    assertEquals(px(2), nested.get("word-spacing"));
    css.pop();
    // After the span is popped this p follows h1, p, p inside the div; without the class the two
    // equal p rules decide color by order, and p:not(.note) applies.
    Map third = style(css, HtmlConstants.P, null, null);
    assertEquals(Color.getColor("yellow"), third.get("color"), "the later of two equal rules wins");
    assertEquals(px(1), third.get("letter-spacing"));
    // No rule targets h1, so the map captured earlier stays empty.
    assertTrue(h1.isEmpty());
  }

  @Test
  void classAttributeSelectorsIgnoreCaseWithoutTheFlag() throws Exception {
    CssRuntime css = runtime();
    // The first selector matches the value exactly; the i flag makes the prefix NO match Note
    // regardless of case.
    css.parseStyleSheet("[class=Note] { color: red } [class^=NO i] { margin-top: 1px }", null, null, ":1");
    Map s = style(css, HtmlConstants.P, attrs("class", "Note"), null);
    assertEquals(Color.getColor("red"), s.get("color"));
    assertEquals(px(1), s.get("margin-top"));
  }

  @Test
  void importantAndStyleAttributeAndHtmlAttributes() throws Exception {
    CssRuntime css = runtime();
    css.parseStyleSheet("td { color: red !important; background-color: blue } #c { color: green }",
      null, null, null);
    css.push(HtmlConstants.TABLE, null);
    // Presentational attributes apply to the element currently on top of the stack; cellpadding 4
    // comes back as a 4px length at the last assertions.
    css.applyHtmlAttributes(HtmlConstants.TABLE, new HashMap<String, String>(Map.of("cellpadding", "4")));
    css.push(HtmlConstants.TD, attrs("id", "c"));
    css.applyHtmlAttributes(HtmlConstants.TD, new HashMap<String, String>(
      Map.of("width", "50%", "bgcolor", "#00ff00", "align", "center", "colspan", "2")));
    // The style attribute's color loses to the !important rule, but its text-align beats
    // align=center; width 50% becomes a Percent length holding the fraction 0.5.
    Map s = css.getStyle("color: black; text-align: right");
    assertEquals(Color.getColor("red"), s.get("color"), "!important beats id rules and the style attribute");
    assertEquals(Color.getColor("blue"), s.get("background-color"), "rules beat HTML attributes");
    assertEquals(new Length(Length.Type.Percent, 0.5f), s.get("width"));
    assertEquals(CSSName.RIGHT, s.get("text-align"));
    assertEquals(2, s.get("colspan"));
    // An !important declaration in the style attribute outranks the !important rule.
    assertEquals(Color.getColor("yellow"), css.getStyle("color: yellow !important").get("color"));
    css.pop();
    assertEquals(px(4), css.getStyle(null).get("cellpadding"));
    // getDefaultStyle for the table reports display: table.
    assertEquals(CSSName.TABLE, css.getDefaultStyle().get("display"));
  }

  @Test
  void shorthandsAndVariablesExpandToTypedLonghands() throws Exception {
    CssRuntime css = runtime();
    // var(--none, 2px) falls back to 2px, while var(--none) without fallback leaves letter-spacing
    // unset; the URL passed next is the base that resolves url(img/a.png) to the css directory.
    css.parseStyleSheet(":root { --c: #010203; --w: 7px } p { color: var(--c); inset: var(--w) var(--none, 2px);"
        + " letter-spacing: var(--none) }\n"
        + "p { margin: 1px 2px 3px; border: 2px solid #f00; border-top: none;"
        + " font: italic bold 12pt/1.5 \"Times New Roman\", serif; list-style: square inside;"
        + " background: #fff url(img/a.png) no-repeat right top; text-decoration: underline overline;"
        + " padding: 1px 2px 3px 4px 5px }",
      new URL("http://example.com/css/site.css"), null, null);
    Map s = style(intoBody(css), HtmlConstants.P, null, null);
    assertEquals(px(1), s.get("margin-top"));
    assertEquals(px(2), s.get("margin-right"));
    assertEquals(px(3), s.get("margin-bottom"));
    // With three margin values the left side copies the right one.
    assertEquals(px(2), s.get("margin-left"));
    assertEquals(px(2), s.get("border-left-width"));
    assertEquals(CSSName.getCSSName("solid"), s.get("border-left-style"));
    assertEquals(Color.getColor(0xFF0000), s.get("border-left-color"));
    // border-top: none comes after border and overrides only the top side; the left side keeps
    // solid.
    assertEquals(CSSName.NONE, s.get("border-top-style"));
    assertEquals(CSSName.getCSSName("italic"), s.get("font-style"));
    assertEquals(CSSName.getCSSName("bold"), s.get("font-weight"));
    assertEquals(px(16), s.get("font-size"), "12pt is 16px at 0.75pt per px");
    assertEquals(new Length(Length.Type.Relative, 1.5f), s.get("line-height"));
    assertArrayEquals(new String[]{"Times New Roman", "serif"}, (String[]) s.get("font-family"));
    assertEquals(CSSName.SQUARE, s.get("list-style-type"));
    assertEquals(CSSName.INSIDE, s.get("list-style-position"));
    assertEquals("http://example.com/css/img/a.png", s.get("background-image").toString());
    assertEquals(CSSName.NO_REPEAT, s.get("background-repeat"));
    assertEquals(CSSName.RIGHT, s.get("background-position-x"));
    assertEquals(CSSName.TOP, s.get("background-position-y"));
    assertEquals(Color.getColor(0xFFFFFF), s.get("background-color"));
    assertEquals(CSSName.UNDERLINE, s.get("text-decoration-u"));
    // text-decoration expands into three longhands, and the keyword that was not given is set to
    // none.
    assertEquals(CSSName.NONE, s.get("text-decoration-s"));
    assertEquals(CSSName.OVERLINE, s.get("text-decoration-o"));
    // A declaration with too many values is dropped as a whole.
    assertNull(s.get("padding-top"), "five values do not fit padding");
    assertEquals(Color.getColor(0x010203), s.get("color"));
    assertEquals(px(7), s.get("top"));
    assertEquals(px(2), s.get("left"), "the fallback of a missing variable");
    assertNull(s.get("letter-spacing"));
    assertEquals(1, errors(css).size());
  }

  @Test
  void variablesOfASheetReadInsideTheDocumentReachLaterElements() throws Exception {
    CssRuntime css = intoBody(runtime());
    // A style attribute holding only a custom property on body; the variable is still visible to
    // the p pushed later.
    css.getStyle("--w: 7px");
    // The sheet is parsed after html and body are already pushed, yet its :root variable still
    // reaches the later p.
    css.parseStyleSheet(":root { --c: #010203 } p { color: var(--c); top: var(--w) }", null, null, ":1");
    Map s = style(css, HtmlConstants.P, null, null);
    assertEquals(Color.getColor(0x010203), s.get("color"));
    assertEquals(px(7), s.get("top"), "the style attribute's variables stay");
  }

  private static CssRuntime intoBody(CssRuntime css) {
    css.push(HtmlConstants.HTML, null);
    css.push(HtmlConstants.BODY, null);
    return css;
  }

  @Test
  void mediaRulesAndSheetsAreFiltered() throws Exception {
    CssRuntime css = runtime();
    css.parseStyleSheet("@media print { p { color: red } }\n"
      + "@media screen and (min-width: 300px) { p { margin-top: 1px } }\n"
      + "@media screen and (min-width: 2000px) { p { margin-top: 2px } }\n"
      + "@media all { p { margin-left: 3px } }", null, null, null);
    // defineMedia turns a media list into the filter for the whole sheet; a print-only sheet is
    // dropped here, and Screen matches despite its case.
    css.parseStyleSheet("p { margin-right: 4px }", null, css.defineMedia("print, projection"), ":2");
    css.parseStyleSheet("p { margin-bottom: 5px }", null, css.defineMedia("Screen"), ":3");
    Map s = style(css, HtmlConstants.P, null, null);
    assertNull(s.get("color"));
    // Of the two screen queries only the 300px one holds for this runtime.
    assertEquals(px(1), s.get("margin-top"));
    assertEquals(px(3), s.get("margin-left"));
    assertNull(s.get("margin-right"));
    assertEquals(px(5), s.get("margin-bottom"));

    CssRuntime print = new CssRuntime(null, (short) 0, -1, false, true, false, false);
    print.parseStyleSheet("@media print { p { color: red } }", null, null, null);
    assertEquals(Color.getColor("red"), style(print, HtmlConstants.P, null, null).get("color"));
  }

  @Test
  void malformedSheetIsReportedAndTheRestStillApplies() throws Exception {
    CssRuntime css = runtime();
    String sheet = "p { color red; margin-top: 1px }\n"
      + "p >> a { color: blue }\n"
      + "p { width: 10qq; margin-left: 2px }\n"
      + "}\n"
      + "p { margin-right: 3px";
    css.parseStyleSheet(sheet, null, null, null);
    List<CSSParsingError> errors = errors(css);
    assertEquals(5, errors.size(), errors.toString());
    assertTrue(errors.get(0).getMessage(sheet).startsWith("line 1, column 5:"), errors.get(0).getMessage(sheet));
    assertTrue(errors.get(1).getMessage(sheet).startsWith("line 2,"), errors.get(1).getMessage(sheet));
    Map s = style(css, HtmlConstants.P, null, null);
    // Each bad declaration is dropped on its own, valid ones in the same block still apply, and
    // the unclosed last block is kept.
    assertNull(s.get("color"));
    assertNull(s.get("width"));
    assertEquals(px(1), s.get("margin-top"));
    assertEquals(px(2), s.get("margin-left"));
    assertEquals(px(3), s.get("margin-right"));

    css.parseStyleSheet("p { margin: 0 }", null, null, null);
    // Parsing a new sheet clears the errors of the previous one.
    assertFalse(css.errors().hasNext(), "errors are those of the last sheet");
  }
}

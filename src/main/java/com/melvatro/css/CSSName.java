/*
 * Interns keyword values in a concurrent map keyed by their exact text, so each text yields one
 * CSSName object that identity tests can rely on. getCSSName is the only place that adds to the
 * map: it looks the text up and, on a miss, builds a candidate and publishes it with putIfAbsent.
 * The public constants are plain getCSSName calls run during class initialisation, so a later
 * request for the same text from anywhere returns the very object the constant holds. NOT_A_NAME
 * is built through the private constructor directly and so stays outside the map.
 */
package com.melvatro.css;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A CSS keyword. There is one shared instance per keyword text, so names are compared with ==.
 * The text is kept as given: the parser hands keywords over in lower case, and the HTML list
 * types "a", "A", "i" and "I" are distinct names.
 */
public class CSSName extends CSSValue {

  /**
   * Must stay above the constants, which register themselves here as they are built.
   */
  private static final ConcurrentHashMap<String, CSSName> names = new ConcurrentHashMap<String, CSSName>();

  /**
   * The exact text given, with no case folding here, so "NONE" and "none" would be two separate
   * instances.
   */
  private final String name;

  /**
   * Private so that no other class can make an instance beside the shared one for its text; a
   * second way to construct would break the == comparisons callers make.
   */
  private CSSName(String name) {
    this.name = name;
  }

  /**
   * The shared instance for the text, made on first use.
   */
  public static CSSName getCSSName(String name) {
    // Fast path: a keyword already registered costs one lookup and no allocation. A null text
    // makes ConcurrentHashMap throw NullPointerException here.
    CSSName result = names.get(name);
    if (result == null) {
      // Two threads may both miss the lookup and each build a candidate for the same text; only
      // one of the two may become the shared instance.
      CSSName created = new CSSName(name);
      // putIfAbsent stores the candidate only if the text is still absent, and otherwise returns
      // the instance another thread stored first.
      result = names.putIfAbsent(name, created);
      // Null means this thread's candidate was stored and is now the shared one; otherwise the
      // candidate is dropped. For example, if threads X and Y both ask for "flex-grow" and X
      // stores first, Y gets X's object back and discards its own.
      if (result == null)
        result = created;
    }
    // Never null: either the stored instance or the one this call just stored.
    return result;
  }

  /**
   * The class does not override equals or hashCode, so equality is identity as well, and toString
   * gives back the keyword text unchanged for printing inside lists and functions.
   */
  public String toString() {
    return name;
  }

  /**
   * Each constant calls getCSSName while the class initialises, in textual order; if the map field
   * were declared below them it would still be null here and the first call would fail with a
   * NullPointerException, aborting class initialisation.
   */
  public static final CSSName A = getCSSName("A");
  public static final CSSName ABSOLUTE = getCSSName("absolute");
  public static final CSSName ALWAYS = getCSSName("always");
  public static final CSSName AUTO = getCSSName("auto");
  public static final CSSName AVOID = getCSSName("avoid");
  public static final CSSName BASELINE = getCSSName("baseline");
  public static final CSSName BLOCK = getCSSName("block");
  public static final CSSName BLOCK_AXIS = getCSSName("block-axis");
  public static final CSSName BORDER_BOX = getCSSName("border-box");
  public static final CSSName BOTH = getCSSName("both");
  public static final CSSName BOTTOM = getCSSName("bottom");
  public static final CSSName BOX = getCSSName("box");
  public static final CSSName BOX_FLEX = getCSSName("box-flex");
  public static final CSSName BREAK_SPACES = getCSSName("break-spaces");
  public static final CSSName BUTTON = getCSSName("button");
  public static final CSSName CENTER = getCSSName("center");
  public static final CSSName CHECKBOX = getCSSName("checkbox");
  public static final CSSName CIRCLE = getCSSName("circle");
  public static final CSSName COLLAPSE = getCSSName("collapse");
  public static final CSSName COLUMN = getCSSName("column");
  public static final CSSName COLUMN_REVERSE = getCSSName("column-reverse");
  public static final CSSName CONTAIN = getCSSName("contain");
  public static final CSSName COVER = getCSSName("cover");
  public static final CSSName DECIMAL = getCSSName("decimal");
  public static final CSSName DISC = getCSSName("disc");
  public static final CSSName EMPTY_CELLS = getCSSName("empty-cells");
  public static final CSSName END = getCSSName("end");
  public static final CSSName FILL_AVAILABLE_INLINE = getCSSName("fill-available-inline");
  public static final CSSName FIXED = getCSSName("fixed");
  public static final CSSName FLEX = getCSSName("flex");
  public static final CSSName FLEX_END = getCSSName("flex-end");
  public static final CSSName FLEX_START = getCSSName("flex-start");
  public static final CSSName HIDDEN = getCSSName("hidden");
  public static final CSSName HORIZONTAL = getCSSName("horizontal");
  public static final CSSName HORIZONTAL_BT = getCSSName("horizontal-bt");
  public static final CSSName HORIZONTAL_TB = getCSSName("horizontal-tb");
  /**
   * Upper-case "I" is its own map key, distinct from lower-case i further down; the same holds for
   * A and a.
   */
  public static final CSSName I = getCSSName("I");
  public static final CSSName IMAGE = getCSSName("image");
  public static final CSSName INHERIT = getCSSName("inherit");
  public static final CSSName INLINE = getCSSName("inline");
  public static final CSSName INLINE_AXIS = getCSSName("inline-axis");
  public static final CSSName INLINE_BLOCK = getCSSName("inline-block");
  public static final CSSName INLINE_END = getCSSName("inline-end");
  public static final CSSName INLINE_FLEX = getCSSName("inline-flex");
  public static final CSSName INLINE_START = getCSSName("inline-start");
  public static final CSSName INLINE_TABLE = getCSSName("inline-table");
  public static final CSSName INSIDE = getCSSName("inside");
  public static final CSSName JUSTIFY = getCSSName("justify");
  public static final CSSName LANDSCAPE = getCSSName("landscape");
  public static final CSSName LEFT = getCSSName("left");
  public static final CSSName LINE_THROUGH = getCSSName("line-through");
  public static final CSSName LIST_ITEM = getCSSName("list-item");
  public static final CSSName LOWER_ALPHA = getCSSName("lower-alpha");
  public static final CSSName LOWER_ROMAN = getCSSName("lower-roman");
  public static final CSSName MATCH_PARENT = getCSSName("match-parent");
  public static final CSSName MAX_CONTENT = getCSSName("max-content");
  public static final CSSName MIDDLE = getCSSName("middle");
  public static final CSSName NEVER = getCSSName("never");
  public static final CSSName NONE = getCSSName("none");
  public static final CSSName NORMAL = getCSSName("normal");
  public static final CSSName NOWRAP = getCSSName("nowrap");
  public static final CSSName NO_REPEAT = getCSSName("no-repeat");
  public static final CSSName OUTSIDE = getCSSName("outside");
  public static final CSSName OVERLINE = getCSSName("overline");
  public static final CSSName PASSWORD = getCSSName("password");
  public static final CSSName PORTRAIT = getCSSName("portrait");
  public static final CSSName PRE = getCSSName("pre");
  public static final CSSName PRE_LINE = getCSSName("pre-line");
  public static final CSSName PRE_WRAP = getCSSName("pre-wrap");
  public static final CSSName RADIO = getCSSName("radio");
  public static final CSSName RELATIVE = getCSSName("relative");
  public static final CSSName REPEAT_X = getCSSName("repeat-x");
  public static final CSSName REPEAT_Y = getCSSName("repeat-y");
  public static final CSSName RESET = getCSSName("reset");
  public static final CSSName RIGHT = getCSSName("right");
  public static final CSSName ROTATE = getCSSName("rotate");
  public static final CSSName ROW = getCSSName("row");
  public static final CSSName ROW_REVERSE = getCSSName("row-reverse");
  public static final CSSName RTL = getCSSName("rtl");
  public static final CSSName SCALE_X = getCSSName("scale-x");
  public static final CSSName SCALE_XY = getCSSName("scale-xy");
  public static final CSSName SCALE_Y = getCSSName("scale-y");
  public static final CSSName SIGNATURE = getCSSName("signature");
  public static final CSSName SPACE_AROUND = getCSSName("space-around");
  public static final CSSName SPACE_BETWEEN = getCSSName("space-between");
  public static final CSSName SPACE_EVENLY = getCSSName("space-evenly");
  public static final CSSName SQUARE = getCSSName("square");
  public static final CSSName START = getCSSName("start");
  public static final CSSName STICKY = getCSSName("sticky");
  public static final CSSName STRETCH = getCSSName("stretch");
  public static final CSSName SUB = getCSSName("sub");
  public static final CSSName SUBMIT = getCSSName("submit");
  public static final CSSName SUPER = getCSSName("super");
  public static final CSSName TABLE = getCSSName("table");
  public static final CSSName TABLE_CAPTION = getCSSName("table-caption");
  public static final CSSName TABLE_CELL = getCSSName("table-cell");
  public static final CSSName TABLE_COLUMN = getCSSName("table-column");
  public static final CSSName TABLE_COLUMN_GROUP = getCSSName("table-column-group");
  public static final CSSName TABLE_FOOTER_GROUP = getCSSName("table-footer-group");
  public static final CSSName TABLE_HEADER_GROUP = getCSSName("table-header-group");
  public static final CSSName TABLE_ROW = getCSSName("table-row");
  public static final CSSName TABLE_ROW_GROUP = getCSSName("table-row-group");
  public static final CSSName TEXT = getCSSName("text");
  public static final CSSName TOP = getCSSName("top");
  public static final CSSName TRANSPARENT = getCSSName("transparent");
  public static final CSSName UNDERLINE = getCSSName("underline");
  public static final CSSName UNSET = getCSSName("unset");
  public static final CSSName UPPER_ALPHA = getCSSName("upper-alpha");
  public static final CSSName UPPER_ROMAN = getCSSName("upper-roman");
  public static final CSSName VERTICAL = getCSSName("vertical");
  public static final CSSName VERTICAL_LR = getCSSName("vertical-lr");
  public static final CSSName VERTICAL_RL = getCSSName("vertical-rl");
  public static final CSSName WRAP = getCSSName("wrap");
  public static final CSSName WRAP_REVERSE = getCSSName("wrap-reverse");
  /**
   * Map keys are case-sensitive strings, so getCSSName("a") returns this constant while
   * getCSSName("A") returns A; the two never compare equal.
   */
  public static final CSSName a = getCSSName("a");
  public static final CSSName i = getCSSName("i");

  /**
   * Stands for a value that is not a name; it is not registered, so no text maps to it.
   */
  public static final CSSName NOT_A_NAME = new CSSName("not-a-name");

}

/*
 * Holds one element's style data in two maps: values from HTML tag attributes and values applied
 * from CSS. It answers typed queries such as lengths, colors, font size, line height, and
 * alignment, whitespace, float, flex and writing-mode enums by reading those maps. For properties
 * that inherit, or whose value is INHERIT, it climbs through the owner element's parent to that
 * parent's style. The owner must be set with setOwner before any query that reaches the owner, its
 * parent, its length factory or its document. compareTo and equals compare the two maps by
 * content, and generateKey, toString and attributesToString turn them into text sorted by key.
 */
package com.melvatro.html.doc;

import com.melvatro.css.CSSLength;
import com.melvatro.css.CSSName;
import com.melvatro.css.CSSQuotedString;
import com.melvatro.css.CSSValue;
import com.melvatro.css.CSSValueList;
import com.melvatro.fonts.CachedFontMetrics;
import com.melvatro.html.doc.css.CssProperty;
import com.melvatro.html.doc.css.CssRuntime;
import com.melvatro.html.doc.elements.AbstractElement;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.doc.util.Length;
import com.melvatro.util.Base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Class which encapsulates CSS information for the Element.
 */
public class Style
    extends Base
    implements Comparable<Style>
{
  public final static int DEFAULT_FONT_SIZE = 16;
  public final static int STYLE_CACHE_SIZE = 250;
  public static boolean doNotDumpDefaultStyle;

  /** Style attributes set by HTML tag. */
  HashMap<String, Object> attributes;
  /** Style attributes as set by CSS. */
  HashMap<String, Object> appliedStyle;
  /**
   * Element this style belongs to. It is the only route to the parent element's style for
   * inheritance, and to the length factory, the document, the font metrics and the rem base.
   * Several methods dereference it with no null check, so those methods require setOwner to have
   * been called.
   */
  private AbstractElement owner;

  /**
   * Reports only equality: it returns 0 when both maps match by content and 1 for any difference,
   * never a negative number, so it defines no sort order. Attribute values and non-array applied
   * values are compared with equals. String[] applied values are compared item by item, because
   * arrays do not compare by content.
   */
  @Override
  public int compareTo(Style other)
  {
    // A null attributes map against a non-null one counts as different. The reverse case, where
    // this style has attributes and the other has none, passes here and is handled in the key loop
    // below.
    if (attributes == null && other.attributes != null)
    {
      return 1;
    }
    if (appliedStyle == null && other.appliedStyle != null
        || appliedStyle != null && other.appliedStyle == null)
    {
      return 1;
    }
    if (attributes != null && other.attributes != null)
    {
      if (attributes.size() != other.attributes.size())
      {
        return 1;
      }
    }
    // If this appliedStyle is non-null, the other one is also non-null at this point, because a
    // mismatch in nullness already returned above. That makes this size check and the later
    // other.appliedStyle.get calls free of null map access.
    if (appliedStyle != null && appliedStyle.size() != other.appliedStyle
        .size())
    {
      return 1;
    }
    if (attributes != null)
    {
      for (String key : attributes.keySet())
      {
        // When the other style has no attributes map, each tag attribute here may still match the
        // other's CSS value under the same key. Otherwise, each key must map to an equal attribute
        // value in the other map.
        if (other.attributes == null)
        {
          if (other.appliedStyle != null
              && attributes.get(key).equals(other.appliedStyle.get(key)))
          {
            continue;
          }
          return 1;
        } else if (!attributes.get(key).equals(other.attributes.get(key)))
        {
          return 1;
        }
      }
    }
    if (appliedStyle != null)
    {
      for (String key : appliedStyle.keySet())
      {
        Object val = appliedStyle.get(key);
        if (val instanceof String[])
        {
          // A String[] on this side must meet a String[] of the same length on the other side.
          // Equal items are compared with equals, and null items must line up.
          Object val2 = other.appliedStyle.get(key);
          if (!(val2 instanceof String[]))
          {
            return 1;
          } else
          {
            String[] vals = (String[]) val;
            String[] vals2 = (String[]) val2;
            if (vals.length != vals2.length)
            {
              return 1;
            }
            for (int i = 0; i < vals.length; i++)
            {
              if (vals[i] == null ? vals2[i] != null : !vals[i].equals(vals2[i]))
              {
                return 1;
              }
            }
          }
        } else if (!val.equals(other.appliedStyle.get(key)))
        {
          return 1;
        }
      }
    }
    return 0;
  }

  public void setOwner(AbstractElement parent)
  {
    this.owner = parent;
  }

  /**
   * Creates a clone to be applied to the content portion of element being cloned.
   */
  public Style cloneForContent(boolean strict)
  {
    // Starts from a fresh Style. Attributes and owner are not carried over. Only a shallow HashMap
    // clone of the applied CSS is taken, so the value objects are shared with the source style.
    Style cloned = new Style();
    if (appliedStyle != null)
    {
      cloned.appliedStyle = (HashMap<String, Object>) appliedStyle.clone();
      // display, float and clear are removed from every content clone.
      cloned.appliedStyle.remove("display");
      cloned.appliedStyle.remove("float");
      cloned.appliedStyle.remove("clear");
      // With strict set, every key that contains border anywhere in its name is also removed, such
      // as border-top-width or border-color. Removal goes through the iterator so the map can
      // change during the walk without a ConcurrentModificationException.
      if (strict)
      {
        for (Iterator iterator = cloned.appliedStyle.keySet().iterator();
             iterator.hasNext(); )
        {
          String key = (String) iterator.next();
          if (key.indexOf("border") >= 0)
          {
            iterator.remove();
          }
        }
      }
    }
    return cloned;
  }

  @Override
  public boolean equals(Object other)
  {
    if (other instanceof Style)
    {
      // Equality is content equality as decided by compareTo. Any non-Style argument, including
      // null, is unequal.
      return 0 == compareTo((Style) other);
    }
    return false;
  }

  public void setDefaultStyle(Map<String, Object> style)
  {
    // Null or empty input changes nothing.
    if (style == null || style.isEmpty())
    {
      return;
    }
    // When no applied map exists yet, the passed map itself is adopted, so later set and unset
    // calls write into the caller's map. The cast requires it to be a HashMap. Otherwise, its
    // entries overwrite existing keys of the same name.
    if (appliedStyle == null)
    {
      appliedStyle = (HashMap<String, Object>) style;
    } else
    {
      appliedStyle.putAll(style);
    }
  }

  public void setStyle(Map<String, Object> style)
  {
    // Same merge as setDefaultStyle. Null or empty input is ignored, the first map is adopted as
    // is, and later maps overwrite values key by key.
    if (style == null || style.isEmpty())
    {
      return;
    }
    if (appliedStyle == null)
    {
      appliedStyle = (HashMap<String, Object>) style;
    } else
    {
      appliedStyle.putAll(style);
    }
  }

  public void setAttributes(HashMap style)
  {
    // Null or empty input leaves the current attributes in place rather than clearing them. Any
    // other map replaces the previous attributes map as a whole, with no merge.
    if (style == null || style.isEmpty())
    {
      return;
    }
    attributes = style;
  }

  public HashMap getAttributes()
  {
    return attributes;
  }

  /**
   * True only when the tag attribute under this key holds the EmptyAttributeValue marker.
   * CSS-applied values are never consulted.
   */
  public boolean definedEmpty(String key)
  {
    if (attributes != null)
    {
      Object value = attributes.get(key);
      if (value != null && value instanceof EmptyAttributeValue)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Whether an unset property takes its parent's value is decided by the CssProperty table, looked
   * up by property name.
   */
  private static boolean isInheritable(final String name)
  {
    final CssProperty prop = CssProperty.get(name);
    return prop.isInherited();
  }

  /**
   * Reads tag attributes only and returns the value as text. It returns null when there is no
   * attributes map or no entry for the key.
   */
  public String getHtmlAttribute(String key)
  {
    if (attributes != null)
    {
      Object value = attributes.get(key);
      if (value != null)
      {
        return value.toString();
      }
    }
    return null;
  }

  public Object get(String key)
  {
    // Raw lookup in the applied CSS map of this element only, with no tag attributes and no
    // inheritance. Null means unset or no map yet, while UNSET and INHERIT come back as the
    // CSSName constants.
    Object value = null;
    if (appliedStyle != null)
    {
      value = appliedStyle.get(key);
    }
    return value;
  }

  public void set(String key, CSSName value)
  {
    // The applied map is created on the first write.
    if (appliedStyle == null)
    {
      appliedStyle = new HashMap<String, Object>();
    }
    appliedStyle.put(key, value);
  }

  public void unset(String key)
  {
    if (appliedStyle != null)
    {
      appliedStyle.remove(key);
    }
  }

  @Override
  public String toString()
  {
    // Copies applied values into a new map before dumping, so dumpContent reads a snapshot. The
    // output is sorted by key and trimmed of the trailing space.
    HashMap result = new HashMap();
    if (appliedStyle != null)
    {
      result.putAll(appliedStyle);
    }

    StringBuilder sb = new StringBuilder();
    dumpContent(result, sb);
    return sb.toString().trim();
  }

  public String attributesToString()
  {
    // Same dump as toString, but of the tag attributes.
    HashMap result = new HashMap();
    if (attributes != null)
    {
      result.putAll(attributes);
    }
    StringBuilder sb = new StringBuilder();
    dumpContent(result, sb);
    return sb.toString().trim();
  }

  /**
   * Builds a sorted-key signature of both maps combined. Because attributes are copied after the
   * applied style, a tag attribute wins over a CSS value with the same key. Unlike dumpContent,
   * there are no separators between entries or between array items, and INHERIT and UNSET are
   * kept. For example, String values red under color and 10px under width give
   * color:redwidth:10px.
   */
  public String generateKey()
  {
    StringBuilder sb = new StringBuilder();
    HashMap result = new HashMap();
    if (appliedStyle != null)
    {
      result.putAll(appliedStyle);
    }
    if (attributes != null)
    {
      result.putAll(attributes);
    }
    List<String> keys = new ArrayList<String>(result.keySet());
    Collections.sort(keys);
    for (Iterator iterator = keys.iterator(); iterator.hasNext(); )
    {
      String key = (String) iterator.next();
      Object val = result.get(key);
      if (val != null)
      {
        if (val != null
            && val.toString().startsWith("file:"))
        {

          String v = val.toString();
          // A file: value is shortened to its last path segment, with slash or backslash as the
          // separator. For example, file:/a/b/img.png becomes .../img.png. A value with no
          // separator stays unchanged.
          int pos = Math.max(v.lastIndexOf("/"), v.lastIndexOf('\\'));
          if (pos > 0)
          {
            val = "..." + v.substring(pos);
          }
        }
        sb.append(key).append(":");
        if (val instanceof String[])
        {
          String[] vals = (String[]) val;
          for (int i = 0; i < vals.length; i++)
          {
            sb.append(vals[i]);
          }
        } else
        {
          // java.awt.Color is written as r,g,b,a with alpha on the 0 to 255 scale, so two colors
          // differing only in alpha give different keys.
          if (val instanceof java.awt.Color)
          {
            java.awt.Color c = (java.awt.Color) val;
            sb.append(c.getRed() + "," + c.getGreen() + ","
                + c.getBlue() + "," + c.getAlpha());
          } else
          {
            sb.append(val.toString());
          }
        }
      } else
      {
        // A null value contributes the bare key with no colon.
        sb.append(key);
      }
    }
    return sb.toString();
  }

  /**
   * Writes CSS-like key: value; text in key order. INHERIT and UNSET entries are left out
   * entirely, and null values print as key: null;. String[] items are escaped and joined by
   * commas. A file: value is shortened as in generateKey.
   */
  private void dumpContent(HashMap result, StringBuilder sb)
  {
    List<String> keys = new ArrayList<String>(result.keySet());
    Collections.sort(keys);
    for (Iterator iterator = keys.iterator(); iterator.hasNext(); )
    {
      String key = (String) iterator.next();
      Object val = result.get(key);
      if (val != null)
      {
        if (val != CSSName.INHERIT && val != CSSName.UNSET)
        {
          if (val != null
                  && val.toString().startsWith("file:"))
          {
            String v = val.toString();
            int pos = Math.max(v.lastIndexOf("/"), v.lastIndexOf('\\'));
            if (pos > 0)
            {
              val = "..." + v.substring(pos);
            }
          }
          sb.append(key).append(": ");
          if (val instanceof String[])
          {
            String[] vals = (String[]) val;
            for (int i = 0; i < vals.length; i++)
            {
              sb.append(CssRuntime.escapeCSS(vals[i]));
              if (i < vals.length - 1)
              {
                sb.append(", ");
              }
            }
            sb.append("; ");
          } else
          {
            // Opaque colors print as rgb(r,g,b). Translucent ones print as rgba with alpha as a 0
            // to 255 integer, not a 0 to 1 fraction. For example, Color(255,0,0,128) prints
            // rgba(255,0,0,128);.
            if (val instanceof java.awt.Color)
            {
              java.awt.Color c = (java.awt.Color) val;
              if (c.getAlpha() < 255)
              {
                sb.append("rgba(" + c.getRed() + "," + c.getGreen() + ","
                    + c.getBlue() + "," + c.getAlpha() + "); ");
              } else
              {
                sb.append("rgb(" + c.getRed() + "," + c.getGreen() + ","
                    + c.getBlue() + "); ");
              }
            } else
            {
              sb.append(CssRuntime.escapeCSS(val.toString()))
                  .append("; ");
            }
          }
        }
      } else
      {
        sb.append(key).append(": null; ");
      }
    }
  }

  /**
   * Returns an attribute for provided key.
   */
  public Object getAttributeObject(String key)
  {
    // Passing null as the default means that an unset, non-inherited property resolves to null.
    return getAttributeObject(key, null);
  }

  /**
   * Marker type stored in the attributes map and detected by definedEmpty with instanceof. It has
   * no state.
   */
  public static class EmptyAttributeValue
  {
  }

  public Object getAttributeObject(String key, Object defValue)
  {
    // Resolution starts from this element's own CSS value. UNSET returns defValue at once, and any
    // concrete value other than INHERIT is returned as found.
    Object value = get(key);
    if (value == CSSName.UNSET)
    {
      return defValue;
    }
    boolean forceInherit = value != null && value == CSSName.INHERIT;
    if (value != null && !forceInherit)
    {
      return value;
    }
    // For a border property with no own value, when this element and its parent both count as
    // inline, the parent's resolved value is used whether or not the property inherits. A null
    // from the parent becomes defValue.
    if (value == null)
    { // inherit border style & color if inline
      AbstractElement sav = owner;
      if (owner != null && owner.getParent() != null
          && key.startsWith("border")
          && isInline() && owner.getParent().style().isInline())
      {
        owner = sav;
        value = owner.getParent().style().getAttributeObject(key, defValue);
        owner = sav;
        if (value == null)
        {
          return defValue;
        }
        return value;
      } else
      {
        owner = sav;
      }
    }
    // Otherwise, the parent is consulted when the value was INHERIT or CssProperty marks the
    // property as inherited. Roots and non-inherited unset properties fall through to defValue.
    if (owner != null && owner.getParent() != null &&
        (forceInherit || isInheritable(key)))
    {
      // An element that is its own parent gets defValue, which stops an endless climb.
      if (owner != null && owner == owner.getParent())
      {
        return defValue;
      }
      // Table elements never take text-align from their parent.
      if (owner instanceof TableElement)
      {
        if ("text-align".equals(key))
        {
          return defValue;
        }
      }
      // The parent is asked through the one-argument form, whose default is null. A missing value
      // anywhere up the chain therefore returns null here, not this call's defValue. For example,
      // color unset on every ancestor ends at the root's default of null, and that null reaches
      // the caller.
      value = owner.getParent().style().getAttributeObject(key);
      // When the parent yields a relative Length and key is the same String instance as the
      // font-size literal, defValue is returned instead of the parent's length.
      if (value instanceof Length && key == "font-size" && ((Length) value).isRelative()) {
        return defValue;
      }
      return value;
    }
    return defValue;
  }


  public CSSValue getAttribute(String key)
  {
    // Resolves with inheritance. A result that is not already a CSSValue, such as a String or an
    // Integer, has its toString passed to CSSName.getCSSName.
    Object value = getAttributeObject(key);
    if (value == null)
    {
      return null;
    } else
    {
      if (!(value instanceof CSSValue))
      {
        value = CSSName.getCSSName(value.toString());
      }

      return (CSSValue) value;
    }
  }

  public CSSName getOwnAttribute(String key)
  {
    // Resolves with inheritance like getAttribute, but accepts only CSSName or String. Any other
    // type, such as a Length or a Color, is logged at debug level and reported as
    // CSSName.NOT_A_NAME.
    Object value = getAttributeObject(key);
    if (value == null)
    {
      return null;
    } else
    {
      if (value instanceof CSSName)
      {
        return (CSSName) value;
      } else if (value instanceof String)
      {
        return CSSName.getCSSName((String) value);
      } else
      {
        log(LOG_DEBUG, "ERROR: returned not CSSName for " + key);
        return CSSName.NOT_A_NAME;
      }
    }
  }

  public String getOwnAttributeValue(String key, String defaultValue)
  {
    // Own CSS value only, as text. Null gives defaultValue, as does a value that is the very same
    // String instance as the undefined literal.
    Object value = get(key);
    if (value == null || value == "undefined")
    {
      return defaultValue;
    }
    return value.toString();
  }

  public String getAttributeValue(String key, String defaultValue)
  {
    // Same as getOwnAttributeValue, but resolved with inheritance through getAttributeObject.
    Object value = getAttributeObject(key);
    if (value == null || value == "undefined")
    {
      return defaultValue;
    }
    return value.toString();
  }

  public Length getLengthAttributeValue(String key, int defaultValue)
  {
    // Only Length.UNDEFINED triggers the default, so NORMAL, MAX_CONTENT and other keyword
    // constants are returned as they are. The default is built by the owner's length factory, so
    // owner must be set.
    Length length = getLengthAttributeValue(key);
    if (length == Length.UNDEFINED)
    {
      return owner.getLengthFactory().instance(defaultValue);
    }
    return length;
  }

  public Length getLengthAttributeValue(String key)
  {
    // Resolves with inheritance. An Integer becomes a Fixed length, made through the owner's
    // factory when an owner exists and through Length.instance otherwise. A Length passes through
    // unchanged.
    Object value = getAttributeObject(key);

    if (value == null)
    {
      return Length.UNDEFINED;
    }

    if (value instanceof Integer)
    {
      if (owner == null)
      {
        return Length.instance(Length.Type.Fixed, ((Integer) value).intValue());
      }
      return owner.getLengthFactory().instance(Length.Type.Fixed, ((Integer) value).intValue());
    } else if (value instanceof Length)
    {
      return (Length) value;
    } else
    if (value instanceof CSSName) {
      if (CSSName.NORMAL == value) {
        return Length.NORMAL;
      } else
      if (CSSName.MAX_CONTENT == value) {
        return Length.MAX_CONTENT;
      } else
      if (CSSName.FILL_AVAILABLE_INLINE == value) {
        return Length.FILL_AVAILABLE_INLINE;
      }
    }

    owner.getDocument().getFontCache().log(LOG_DEBUG,
        "WARNING: unexpected CSS value " + value.toString() + " for " + key);
    return Length.UNDEFINED;
  }

  public Length getOwnLengthAttributeValue(String key)
  {
    // Own value only, with no inheritance. Unlike getLengthAttributeValue, it returns null for
    // unset or unsupported values, not UNDEFINED. Integer values need owner for the factory.
    Object value = get(key);
    if (value == null)
    {
      return null;
    }
    if (value instanceof Integer)
    {
      return owner.getLengthFactory().instance(Length.Type.Fixed, ((Integer) value).intValue());
    } else if (value instanceof Length)
    {
      return (Length) value;
    } else
    {
      owner.getDocument().getFontCache()
          .log(LOG_DEBUG, "ERROR: returned not CSSName for " + key);
      return null;
    }
  }

  public int getOwnIntAttributeValue(String key)
  {
    // Own value only. A 0 result covers unset values, unsupported types and a real zero. A Length
    // is computed with factor 1 against owner.
    Object value = get(key);
    if (value == null)
    {
      return 0;
    } else if (value instanceof Integer)
    {
      return (Integer) value;
    } else if (value instanceof Length)
    {
      return ((Length) value).computeIntValue(1f, owner);
    } else
    {
      return 0;
    }
  }

  public Color getColorAttributeValue(String key, Color defaultColor, boolean askParent)
  {
    // defaultColor is passed as the resolution default, so value is null here only when
    // defaultColor is null or an inherited lookup came back null. In that case, askParent lets the
    // search climb even for keys that do not inherit.
    Object value = getAttributeObject(key, defaultColor);
    if (value == null)
    {
      if (owner != null && owner.getParent() != null
          && (isInheritable(key) || askParent))
      {
        return owner.getParent().style().getColorAttributeValue(key,
            defaultColor, askParent);
      }
      return defaultColor;
    }
    if (value instanceof Color)
    {
      return (Color) value;
    }
    // A java.awt.Color is converted component by component, keeping its alpha.
    if (value instanceof java.awt.Color)
    {
      java.awt.Color awtColor = (java.awt.Color) value;

      return new Color(awtColor.getRed(), awtColor.getGreen(), awtColor
          .getBlue(), awtColor.getAlpha());
    }
    // TRANSPARENT becomes black with zero alpha. NONE and any other value type, such as a Length
    // or a String, fall back to defaultColor.
    if (CSSName.TRANSPARENT == value)
    {
      return new Color(0, 0, 0, 0);
    }
    if (CSSName.NONE == value)
    {
      return defaultColor;
    }
    return defaultColor;
  }

  public Color getColorAttributeValue(String key, Color defaultColor)
  {
    // Same conversions as the three-argument form, but there is no climb beyond what
    // getAttributeObject already inherits, and a null result gives defaultColor.
    Object value = getAttributeObject(key, defaultColor);
    if (value == null)
    {
      return defaultColor;
    }
    if (value instanceof Color)
    {
      return (Color) value;
    }
    if (value instanceof java.awt.Color)
    {
      java.awt.Color awtColor = (java.awt.Color) value;

      return new Color(awtColor.getRed(), awtColor.getGreen(), awtColor
          .getBlue(), awtColor.getAlpha());
    }
    if (CSSName.TRANSPARENT == value)
    {
      return new Color(0, 0, 0, 0);
    }
    if (CSSName.NONE == value)
    {
      return defaultColor;
    }
    return defaultColor;
  }

  public Color getOwnColorAttributeValue(String key, Color defaultColor)
  {
    // Own value first. When it is unset and both this element and its parent count as inline, the
    // parent's own color under the same key is used, which repeats up a chain of inline ancestors.
    // Any other unset case returns defaultColor.
    Object value = get(key);
    if (value == null)
    {
      AbstractElement sav = owner;
      if (owner != null && owner.getParent() != null
          && isInline() && owner.getParent().style().isInline())
      {
        owner = sav;
        value = owner.getParent().style().getOwnColorAttributeValue(key, defaultColor);
        owner = sav;
        if (value == null)
        {
          return defaultColor;
        }
      } else
      {
        owner = sav;
        return defaultColor;
      }
    }
    if (value instanceof Color)
    {
      return (Color) value;
    }
    if (value instanceof java.awt.Color)
    {
      java.awt.Color awtColor = (java.awt.Color) value;

      return new Color(awtColor.getRed(), awtColor.getGreen(), awtColor
          .getBlue(), awtColor.getAlpha());
    }
    if (CSSName.TRANSPARENT == value)
    {
      return new Color(0, 0, 0, 0);
    }
    // Unlike the other color getters, NONE yields null here, not the default.
    if (CSSName.NONE == value)
    {
      return null;
    }
    return defaultColor;
  }

  public String[] getAttributeValues(String key)
  {
    // Own value as a String array. A String, CSSName or CSSQuotedString becomes a one-element
    // array. A stored String[] is returned as the same array object, so writing into it changes
    // this style.
    Object value = get(key);
    boolean forceInherit = value != null && value == CSSName.INHERIT;
    if (value != null && !forceInherit)
    {
      if (value instanceof String)
      {
        return new String[]{(String) value};
      }
      if (value instanceof CSSName || value instanceof CSSQuotedString)
      {
        return new String[]{value.toString()};
      }
      if (value instanceof String[])
      {
        return (String[]) value;
      }
    } else if (owner != null && owner.getParent() != null
        && (isInheritable(key) || forceInherit))
    {
      return owner.getParent().style().getAttributeValues(key);
    }
    return null;
  }

  public int getIntAttributeValue(String key, int defaultValue)
  {
    // Resolves with inheritance. Only Integers and absolute Lengths give a number. Relative,
    // percent or calc lengths and any other type return defaultValue.
    Object value = getAttributeObject(key);
    if (value == null || value == Length.UNDEFINED)
    {
      return defaultValue;
    } else if (value instanceof Integer)
    {
      return (Integer) value;
    } else if (value instanceof Length)
    {
      Length length = (Length) value;
      if (!length.isRelative() && !length.isPercentOrCalculated())
      {
        return length.computeIntValue(1f, owner);
      } else
      {
        return defaultValue;
      }
    } else
    {
      return defaultValue;
    }
  }

  public float getFloatAttributeValue(String key, float defaultValue)
  {
    // Accepts more numeric forms than getIntAttributeValue: Float, Double, and the raw value of a
    // CSSLength. For a Length, only isRelative ones fall back to the default, while percent or
    // calc lengths that are not relative go through computeValue with factor 1.
    Object value = getAttributeObject(key);
    if (value == null || value == Length.UNDEFINED)
    {
      return defaultValue;
    } else if (value instanceof Integer)
    {
      return ((Integer) value).intValue();
    } else if (value instanceof Float)
    {
      return (Float) value;
    } else if (value instanceof Double)
    {
      return ((Double) value).floatValue();
    } else if (value instanceof CSSLength)
    {
      return (float) ((CSSLength) value).getValue();
    } else if (value instanceof Length)
    {
      Length length = (Length) value;
      if (!length.isRelative())
      {
        return length.computeValue(1f, owner);
      } else
      {
        return defaultValue;
      }
    } else
    {
      return defaultValue;
    }
  }

  /**
   * Result of textAlign(). Unset stands for no usable value, and MatchParent is passed through for
   * the caller to handle.
   */
  public enum TextAlign
  {
    Unset,
    Start,
    End,
    Left,
    Right,
    Center,
    Justify,
    MatchParent
  }

  public TextAlign textAlign()
  {
    // An unset or INHERIT value is taken from the parent element's textAlign(). Table elements and
    // self-parented elements skip that step and end as Unset. A root with no parent is Unset.
    Object value = get("text-align");
    if (value == null || value == CSSName.INHERIT)
    {
      if (owner != null && owner.getParent() != null)
      {
        if (owner != owner.getParent() && !(owner instanceof TableElement))
        {
          AbstractElement sav = owner;
          value = owner.getParent().textAlign();
          owner = sav;
          return (TextAlign) value;
        }
      } else return TextAlign.Unset;
    }

    if (value != null)
    {
      // Constants are compared by identity. MIDDLE maps to Center just like CENTER, and any
      // unlisted value is Unset.
      if (CSSName.UNSET == value)
        return TextAlign.Unset;
      if (CSSName.START == value)
        return TextAlign.Start;
      if (CSSName.END == value)
        return TextAlign.End;
      if (CSSName.LEFT == value)
        return TextAlign.Left;
      if (CSSName.RIGHT == value)
        return TextAlign.Right;
      if (CSSName.CENTER == value)
        return TextAlign.Center;
      if (CSSName.MIDDLE == value)
        return TextAlign.Center;
      if (CSSName.JUSTIFY == value)
        return TextAlign.Justify;
      if (CSSName.MATCH_PARENT == value)
        return TextAlign.MatchParent;
    }
    return TextAlign.Unset;
  }

  public enum WhiteSpace
  {
    Normal,
    Nowrap,
    Pre,
    PreWrap,
    PreLine,
    BreakSpaces
  }

  public WhiteSpace whiteSpace()
  {
    // Same climbing rules as textAlign. Table elements and self-parented elements with no usable
    // value end as Normal, as does a root.
    Object value = get("white-space");
    if (value == null || value == CSSName.INHERIT)
    {
      if (owner != null && owner.getParent() != null)
      {
        if (owner != owner.getParent()) if (!(owner instanceof TableElement))
        {
          AbstractElement sav = owner;
          value = owner.getParent().whiteSpace();
          owner = sav;
          return (WhiteSpace) value;
        }
      } else return WhiteSpace.Normal;
    }
    if (value != null)
    {
      String s = value.toString();
      if (CSSName.PRE == value)
        return WhiteSpace.Pre;
      // nowrap is matched on the text form of the value, while the other keywords are matched by
      // CSSName identity. Anything unrecognized, including normal, gives Normal.
      if ("nowrap".equals(s))
        return WhiteSpace.Nowrap;

      if (CSSName.PRE_WRAP == value)
        return WhiteSpace.PreWrap;
      if (CSSName.PRE_LINE == value)
        return WhiteSpace.PreLine;
      if (CSSName.BREAK_SPACES == value)
        return WhiteSpace.BreakSpaces;
    }
    return WhiteSpace.Normal;
  }

  public enum Floating
  {
    None,
    Left,
    Right,
    InlineStart,
    InlineEnd
  }

  public Floating getFloat()
  {
    // Only an explicit INHERIT consults the parent. An unset float is None, so float never passes
    // down implicitly. INHERIT on a table element or a root also ends as None.
    Object value = get("float");
    boolean forceInherit = value != null && value == CSSName.INHERIT;
    if (value == null || forceInherit)
    {
      if (owner != null && owner.getParent() != null)
      {
        if (forceInherit)
        {
          if (owner == null || owner != owner.getParent())
          {
            if (!(owner instanceof TableElement))
            {
              AbstractElement sav = owner;
              value = owner.getParent().getFloat();
              owner = sav;
              return (Floating) value;
            }
          }
        }
      } else return Floating.None;
    }
    if (value != null)
    {
      value.toString();
      if (CSSName.NONE == value)
        return Floating.None;
      if (CSSName.LEFT == value)
        return Floating.Left;
      if (CSSName.RIGHT == value)
        return Floating.Right;
      if (CSSName.INLINE_START == value)
        return Floating.InlineStart;
      if (CSSName.INLINE_END == value)
        return Floating.InlineEnd;
    }
    return Floating.None;
  }

  public boolean isFloat()
  {
    // Asks the owner element's getFloat(), so owner must be set. Every Floating value except None
    // counts as floating.
    Floating floating = owner.getFloat();
    if (floating == Floating.Left || floating == Floating.Right)
    {
      return true;
    } else
    if (floating == Floating.InlineStart)
    {
      return true;
    } else
    if (floating == Floating.InlineEnd)
    {
      return true;
    } else
    {
      return false;
    }
  }

  public int getTextDecorationType()
  {
    // Builds a bitmask: 1 for underline, 2 for line-through, 4 for overline. The keys -u, -s and
    // -o hold one line kind each, and text-decoration can set any of them.
    int result = 0;
    Object decoDef = get("text-decoration");
    Object decoU = get("text-decoration-u");
    Object decoS = get("text-decoration-s");
    Object decoO = get("text-decoration-o");
    // The parent's bits are inherited when no text-decoration value is set and at least one of the
    // three single-line keys is unset or INHERIT. Own values then OR extra bits in but never clear
    // inherited ones. For example, a parent with underline (1) and a child with only
    // text-decoration-o set to overline gives 1 | 4 = 5.
    if (decoDef == null
        && (decoU == null || decoU == CSSName.INHERIT
            || decoS == null || decoS == CSSName.INHERIT
            || decoO == null || decoO == CSSName.INHERIT)
        )
    {
      if (owner != null && owner.getParent() != null)
      {
        if (owner != owner.getParent()) if (!(owner instanceof TableElement))
        {
          AbstractElement sav = owner;
          result = owner.getParent().getTextDecorationType();
          owner = sav;
        }
      }
    }
    if (CSSName.UNDERLINE == decoU || CSSName.UNDERLINE == decoDef)
    {
      result |= 1;
    }
    if (CSSName.LINE_THROUGH == decoS || CSSName.LINE_THROUGH == decoDef)
    {
      result |= 2;
    }
    if (CSSName.OVERLINE == decoO || CSSName.OVERLINE == decoDef)
    {
      result |= 4;
    }
    return result;
  }

  public boolean isTBRL()
  {
    // Own value only, with no inheritance. It is true when the text form equals tb-rl, vertical-lr
    // or vertical-rl, ignoring case. A null wm makes every comparison false.
    Object value = get("writing-mode");
    String wm = null;
    if (value != null)
    {
      wm = value.toString();
    }

    if ("tb-rl".equalsIgnoreCase(wm)
        || "vertical-lr".equalsIgnoreCase(wm)
        || "vertical-rl".equalsIgnoreCase(wm)
        )
    {
      return true;
    }

    return false;
  }

  public String textTransform()
  {
    // An unset or INHERIT value is taken from the parent element's getTextTransform(). Table
    // elements, roots and self-parented elements return null instead of climbing.
    Object value = get("text-transform");
    if (value == null || value == CSSName.INHERIT)
    {
      if (owner != null && owner.getParent() != null
          && owner != owner.getParent() && !(owner instanceof TableElement))
      {
        AbstractElement sav = owner;
        value = owner.getParent().getTextTransform();
        owner = sav;
      } else return null;
    }
    if (value != null)
    {
      return value.toString();
    }
    return null;
  }

  public String wordBreak()
  {
    // UNSET returns null at once and does not inherit. Otherwise, the climbing rules are the same
    // as in textTransform.
    Object value = get("word-break");
    if (value == CSSName.UNSET) return null;
    if (value == null || value == CSSName.INHERIT)
    {
      if (owner != null && owner.getParent() != null
          && owner != owner.getParent() && !(owner instanceof TableElement))
      {
        AbstractElement sav = owner;
        value = owner.getParent().wordBreak();
        owner = sav;
      } else return null;
    }
    if (value != null)
    {
      return value.toString();
    }
    return null;
  }

  public String overflowWrap()
  {
    // UNSET returns null without inheriting. Unset or INHERIT values come from the parent element,
    // except for tables, roots and self-parented elements.
    Object value = get("overflow-wrap");
    if (value == CSSName.UNSET) return null;
    if (value == null || value == CSSName.INHERIT)
    {
      if (owner != null && owner.getParent() != null
          && owner != owner.getParent() && !(owner instanceof TableElement))
      {
        AbstractElement sav = owner;
        value = owner.getParent().overflowWrap();
        owner = sav;
      } else return null;
    }
    if (value != null)
    {
      return value.toString();
    }
    return null;
  }

  public String wordWrap()
  {
    // Same UNSET and climbing rules as overflowWrap, for the word-wrap key.
    Object value = get("word-wrap");
    if (value == CSSName.UNSET) return null;
    if (value == null || value == CSSName.INHERIT)
    {
      if (owner != null && owner.getParent() != null
          && owner != owner.getParent() && !(owner instanceof TableElement))
      {
        AbstractElement sav = owner;
        value = owner.getParent().wordWrap();
        owner = sav;
      } else return null;
    }
    if (value != null)
    {
      return value.toString();
    }
    return null;
  }

  public float getLineHeight()
  {
    float fontSize, defaultLineHeight;
    // The result is in the same unit as the font size. The default line height is 1.2 times the
    // owner's font size, so 16 gives 19.2.
    fontSize = owner.getFontSize();
    defaultLineHeight = fontSize * 1.2f;
    // Resolved with inheritance, so a child without line-height picks up an inherited value
    // through getAttributeObject.
    Length length = getLengthAttributeValue("line-height");
    if (length == null || length == Length.UNDEFINED)
    {
      if (owner == null)
      {
        return defaultLineHeight;
      }
      // no line-height given: fall back to the font's ascent plus descent
      AbstractElement sav = owner;
      CachedFontMetrics cfm = owner.getFontMetrics();
      owner = sav;
      // With no line-height, the font's max ascent plus max descent is used when the owner's
      // metrics are available. Otherwise the 1.2 factor applies.
      if (cfm != null && cfm.getFm() != null)
      {
        int asc = cfm.getFm().getMaxAscent();
        int desc = cfm.getFm().getMaxDescent();
        return asc + desc;
      }
      return defaultLineHeight;
    } else
    {
      // normal is always 1.2 times the font size, whatever the metrics say.
      if (length == Length.NORMAL) {
        return fontSize * 1.2f;
      }
      // Percent and relative values multiply the stored value directly by the font size, with no
      // division by 100. For example, a relative value of 1.5 at font size 16 gives 24. Physical
      // units are computed against owner, and any other kind uses the raw value.
      if (length.isPercent()) {
        return length.value() * fontSize;
      } else if (length.isRelative()) {
        return length.value() * fontSize;
      } else if (length.isPhysical()) {
        return length.computeValue(1f, owner);
      } else {
        return length.value();
      }
    }
  }

  public Length getLineHeightObj() {
    // Returns line-height as an uncomputed Length, using the own value first. An Integer becomes a
    // Fixed length through the owner's factory. normal, max-content and fill-available-inline
    // become Length constants.
    Object value = get("line-height");

    if (value instanceof Integer)
    {
      value = owner.getLengthFactory().instance(Length.Type.Fixed, ((Integer) value).intValue());

    } else
    if (value instanceof CSSName) {
      if (CSSName.NORMAL == value) {
        value = Length.NORMAL;
      } else
      if (CSSName.MAX_CONTENT == value) {
        value = Length.MAX_CONTENT;
      } else
      if (CSSName.FILL_AVAILABLE_INLINE == value) {
        value = Length.FILL_AVAILABLE_INLINE;
      }
    }

    // Unset, INHERIT or UNDEFINED values come from the parent element's getLineHeightObj(). A root
    // or a self-parented element gets NORMAL. owner is dereferenced here without a null check, so
    // it must be set.
    if (value == null || value == CSSName.INHERIT || value == Length.UNDEFINED)
    {
      {
        if (owner.getParent() != null)
        {
          if (owner != owner.getParent())
          {
            AbstractElement sav = owner;
            value = owner.getParent().getLineHeightObj();
            owner = sav;
          } else return Length.NORMAL;
        } else return Length.NORMAL;
      }
    } else
    if (value instanceof CSSName) {
      value = Length.NORMAL;
    }

    // A null from the parent chain is reported as UNDEFINED, so callers never see null.
    if (value == null) {
      value = Length.UNDEFINED;
    }

    return (Length) value;
  }

  public float getFontSize()
  {
    // The parent's font size is always computed first, walking the whole ancestor chain. A root
    // uses 16 as its parent size.
    float fontSize = 16, parentFontSize;
    AbstractElement sav = owner;
    parentFontSize = owner != null && owner.getParent() != null ? owner
        .getParent().getFontSize() : fontSize;
    owner = sav;
    // Reads only the own font-size, with no inheritance through getAttributeObject. An unset
    // font-size returns the parent size unchanged.
    Length length = getOwnLengthAttributeValue("font-size");
    if (length == null)
    {
      return parentFontSize;
    } else if (length.isPercent())
    {
      // Percent and relative values scale the parent size, and root-relative values scale the
      // owner's rem base. For example, a parent of 20 and a relative value of 1.5 give 30.
      // Physical lengths are computed against owner, and other lengths use the raw value.
      fontSize = length.value() * parentFontSize;
    } else if (length.isRelative())
    {
      fontSize = length.value() * parentFontSize;
    } else if (length.isRootRelative())
    {
      fontSize = length.value() * owner.getRemBase();
    } else
    {
      if (length.isPhysical())
      {
        fontSize = length.computeValue(1f, owner);
      } else
      {
        fontSize = length.value();
      }
    }
    return fontSize;
  }
  
  protected int getLineStyle(String attrId)
  {
    int lineStyle;
    // Resolved with inheritance and compared ignoring case. The codes are 1 for dotted, 2 for
    // dashed and -1 for double. A missing value, solid, or any other style gives 0.
    String style = getAttributeValue(attrId, null);
    if (style == null)
    {
      lineStyle = 0;
    } else if ("dotted".equalsIgnoreCase(style))
    {
      lineStyle = 1;
    } else if ("dashed".equalsIgnoreCase(style))
    {
      lineStyle = 2;
    } else if ("double".equalsIgnoreCase(style))
    {
      lineStyle = -1;
    } else
    {
      lineStyle = 0;
    }
    return lineStyle;
  }

  public boolean isAbsPositioned()
  {
    CSSValue positionProp = getAttribute("position");
    // absolute, fixed and sticky all count as absolutely positioned here. relative is handled by
    // isRelPositioned.
    if (positionProp == CSSName.ABSOLUTE
        || positionProp == CSSName.FIXED
        || positionProp == CSSName.STICKY
        )
    {
      return true;
    }
    return false;
  }

  public boolean isRTL()
  {
    // When the owner's document reports no right-to-left content, the result is false without any
    // lookup or climb.
    if (this.owner != null && !this.owner.getDocument().hasRTL())
    {
      return false;
    }
    Object value = get("direction");
    // An unset or INHERIT direction comes from the parent element's isRTL(). A root is false. A
    // self-parented element falls through and ends false.
    if (value == null || value == CSSName.INHERIT)
    {
      if (owner != null && owner.getParent() != null)
      {
        if (owner != owner.getParent())
        {
          AbstractElement sav = owner;
          boolean rtl = owner.getParent().isRTL();
          owner = sav;
          return rtl;
        }
      } else return false;
    }
    if (CSSName.RTL == value)
    {
      return true;
    }
    // Besides the RTL CSSName, a plain String equal to rtl is also accepted.
    if (value instanceof String && "rtl".equals(value))
    {
      return true;
    }
    return false;
  }

  public boolean isRelPositioned()
  {
    CSSValue positionProp = getAttribute("position");
    if (positionProp == CSSName.RELATIVE)
    {
      return true;
    }
    return false;
  }

  public CSSValue align()
  {
    return getAttribute("align");
  }

  public boolean isCenterAligned()
  {
    // Identity compare on the resolved text-align value. Unlike textAlign(), MIDDLE does not count
    // as centered here.
    return getAttribute("text-align") == CSSName.CENTER;
  }

  public boolean isRightAligned()
  {
    return getAttribute("text-align") == CSSName.RIGHT;
  }

  /**
   * Returns the opposite of isRTL().
   */
  public boolean isLeftToRightDirection()
  {
    return !isRTL();
  }

  public CSSName getDisplayType()
  {
    // Own display value only. A CSSName is used as is, and a String is looked up with
    // CSSName.getCSSName. Null and any other type give null.
    Object value = get("display");
    if (value == null)
    {
      return null;
    }
    CSSName displayProperty = null;
    if (value instanceof CSSName)
    {
      displayProperty = (CSSName) value;
    } else if (value instanceof String)
    {
      displayProperty = CSSName.getCSSName((String) value);
    } else if (value instanceof CSSValueList)
    {
      // A multi-keyword display value is collapsed by substring tests on its text. With inline
      // present, flex, then table, then block decide between inline-flex, inline-table and
      // inline-block. Without inline, the same order gives flex, table or block. For example, a
      // list reading block table gives table. A list matching none of these, or an empty list,
      // gives null.
      if (((CSSValueList) value).length() > 0)
      {
        String s = value.toString();

        boolean hasBlock = s.contains("block");
        boolean hasTable = s.contains("table");
        boolean hasFlex = s.contains("flex");
        boolean hasInline = s.contains("inline");

        if (hasInline)
        {
          if (hasFlex)
          {
            displayProperty = CSSName.getCSSName("inline-flex");
          } else
          if (hasTable)
          {
            displayProperty = CSSName.getCSSName("inline-table");
          } else
          if (hasBlock)
          {
            displayProperty = CSSName.getCSSName("inline-block");
          } else
          {
            displayProperty = null;
          }
        } else
        {
          if (hasFlex)
          {
            displayProperty = CSSName.getCSSName("flex");
          } else
          if (hasTable)
          {
            displayProperty = CSSName.getCSSName("table");
          } else
          if (hasBlock)
          {
            displayProperty = CSSName.getCSSName("block");
          } else
          {
            displayProperty = null;
          }
        }
      }
    }
    return displayProperty;
  }

  public boolean isInline()
  {
    // A missing or unrecognized display counts as inline, as do inline, inline-block, inline-table
    // and inline-flex. The border and color lookups above rely on this.
    CSSName displayProperty = getDisplayType();
    if (displayProperty == null
        || displayProperty == CSSName.INLINE_BLOCK
        || displayProperty == CSSName.INLINE_TABLE
        || displayProperty == CSSName.INLINE_FLEX
        || displayProperty == CSSName.INLINE
        )
      return true;
    return false;
  }

  public boolean isReverseFlexDirection()
  {
    // True for row-reverse and column-reverse, read through flexDirection().
    return flexDirection() == Style.EFlexDirection.FlowRowReverse || flexDirection() == Style.EFlexDirection.FlowColumnReverse;
  }

  public Length height()
  {
    return getLengthAttributeValue("height");
  }

  public Length width()
  {
    return getLengthAttributeValue("width");
  }

  /**
   * Alignment keywords as produced by mapAlign for align-self, align-items and align-content.
   */
  public enum ItemPosition
  {
    ItemPositionAuto, ItemPositionNormal, ItemPositionStretch,
    ItemPositionBaseline, ItemPositionLastBaseline, ItemPositionCenter,
    ItemPositionStart, ItemPositionEnd, ItemPositionSelfStart,
    ItemPositionSelfEnd, ItemPositionFlexStart, ItemPositionFlexEnd,
    ItemPositionLeft, ItemPositionRight,
    ItemPositionSpaceBetween, ItemPositionSpaceAround,
    ItemPositionSpaceEvenly
  }

  public ItemPosition resolvedAlignSelf(Style style,
                                        ItemPosition normalValueBehaviour)
  {
    // alignSelfPosition() returns Auto in every case, so this resolves to the parent style's
    // align-items, with normal replaced by normalValueBehaviour. It requires owner and its parent.
    if (alignSelfPosition() == ItemPosition.ItemPositionAuto)
    {
      return this.owner.getParent().style()
          .resolvedAlignItems(normalValueBehaviour);
    }
    return resolvedSelfAlignment(alignSelf(), normalValueBehaviour);
  }

  private ItemPosition resolvedSelfAlignment(ItemPosition alignSelf, ItemPosition normalValueBehaviour)
  {
    // normal is the only value replaced by the caller's choice. Every other position is returned
    // as found.
    if (alignSelf == ItemPosition.ItemPositionNormal)
    {
      return normalValueBehaviour;
    }
    return alignSelf;
  }

  private ItemPosition resolvedAlignItems(ItemPosition normalValueBehaviour)
  {
    return resolvedSelfAlignment(alignItems(), normalValueBehaviour);
  }

  public ItemPosition alignSelf()
  {
    // The resolved text is lowercased before mapping. An unset align-self reads as auto.
    String val = getAttributeValue("align-self", "auto").toLowerCase();
    return mapAlign(val);
  }

  public ItemPosition alignItems()
  {
    // An unset align-items reads as normal.
    String val = getAttributeValue("align-items", "normal").toLowerCase();
    return mapAlign(val);
  }

  public ItemPosition alignContent()
  {
    // An unset align-content also reads as normal.
    String val = getAttributeValue("align-content", "normal").toLowerCase();
    return mapAlign(val);
  }

  public boolean hasPercentualWidthOrFlexBasis()
  {
    // Any flex-basis that is not auto gives true, whatever its unit. Otherwise, the first of width
    // and min-width that is not auto decides by whether it is a percentage.
    if (!flexBasis().isAuto())
    {
      return true;
    }
    Length length = getLengthAttributeValue("width");
    if (!length.isAuto())
    {
      return length.isPercent();
    }
    length = getLengthAttributeValue("min-width");
    if (!length.isAuto())
    {
      return length.isPercent();
    }
    return false;
  }

  private ItemPosition mapAlign(String val)
  {
    // Exact matches on the lowercased text. baseline and first baseline both map to Baseline. Any
    // other text, including multi-keyword forms not listed, maps to Auto.
    if ("auto".equals(val)) return ItemPosition.ItemPositionAuto;
    if ("normal".equals(val)) return ItemPosition.ItemPositionNormal;
    if ("stretch".equals(val)) return ItemPosition.ItemPositionStretch;
    if ("first baseline".equals(val)) return ItemPosition.ItemPositionBaseline;
    if ("last baseline".equals(val)) return ItemPosition.ItemPositionLastBaseline;
    if ("center".equals(val)) return ItemPosition.ItemPositionCenter;
    if ("start".equals(val)) return ItemPosition.ItemPositionStart;
    if ("end".equals(val)) return ItemPosition.ItemPositionEnd;
    if ("self-start".equals(val)) return ItemPosition.ItemPositionSelfStart;
    if ("self-end".equals(val)) return ItemPosition.ItemPositionSelfEnd;
    if ("flex-start".equals(val)) return ItemPosition.ItemPositionFlexStart;
    if ("flex-end".equals(val)) return ItemPosition.ItemPositionFlexEnd;
    if ("left".equals(val)) return ItemPosition.ItemPositionLeft;
    if ("right".equals(val)) return ItemPosition.ItemPositionRight;
    if ("space-around".equals(val)) return ItemPosition.ItemPositionSpaceAround;
    if ("space-between".equals(val)) return ItemPosition.ItemPositionSpaceBetween;
    if ("space-evenly".equals(val)) return ItemPosition.ItemPositionSpaceEvenly;
    if ("baseline".equals(val)) return ItemPosition.ItemPositionBaseline;
    return ItemPosition.ItemPositionAuto;
  }

  private ItemPosition alignSelfPosition()
  {
    return ItemPosition.ItemPositionAuto;
  }

  public Length maxWidth()
  {
    return getLengthAttributeValue("max-width");
  }

  public Length maxHeight()
  {
    return getLengthAttributeValue("max-height");
  }

  public Length minHeight()
  {
    return getLengthAttributeValue("min-height");
  }

  public Length minWidth()
  {
    return getLengthAttributeValue("min-width");
  }

  public Length marginTop()
  {
    return getLengthAttributeValue("margin-top");
  }

  public Length marginLeft()
  {
    return getLengthAttributeValue("margin-left");
  }

  public Length marginBottom()
  {
    return getLengthAttributeValue("margin-bottom");
  }

  public Length marginRight()
  {
    return getLengthAttributeValue("margin-right");
  }

  public Length marginStart()
  {
    // Uses the physical left margin, whatever the direction or writing mode.
    return getLengthAttributeValue("margin-left");
  }

  public Length marginEnd()
  {
    // Uses the physical right margin, whatever the direction or writing mode.
    return getLengthAttributeValue("margin-right");
  }

  public Length logicalWidth()
  {
    // The logical size getters swap the width and height keys when the writing mode is vertical-lr
    // or vertical-rl.
    return isHorizontalWritingMode() ? width() : height();
  }

  public Length logicalHeight()
  {
    return isHorizontalWritingMode() ? height() : width();
  }

  public Length logicalMinWidth()
  {
    return isHorizontalWritingMode() ? minWidth() : minHeight();
  }

  public Length logicalMaxWidth()
  {
    return isHorizontalWritingMode() ? maxWidth() : maxHeight();
  }

  public Length logicalMinHeight()
  {
    return isHorizontalWritingMode() ? minHeight() : minWidth();
  }

  public Length logicalMaxHeight()
  {
    return isHorizontalWritingMode() ? maxHeight() : maxWidth();
  }

  public enum TextDirection
  {
    LTR, RTL
  }

  public enum WritingMode
  {
    TopToBottomWritingMode, BottomToTopWritingMode, LeftToRightWritingMode, RightToLeftWritingMode
  }

  public WritingMode writingMode()
  {
    // Resolved with inheritance. Unset or unrecognized values, including tb-rl, map to
    // TopToBottom. isTBRL, by contrast, reads the own value and does accept tb-rl.
    CSSValue mode = getAttribute("writing-mode");
    if (mode == CSSName.HORIZONTAL_TB) return WritingMode.TopToBottomWritingMode;
    if (mode == CSSName.HORIZONTAL_BT) return WritingMode.BottomToTopWritingMode;
    if (mode == CSSName.VERTICAL_LR) return WritingMode.LeftToRightWritingMode;
    if (mode == CSSName.VERTICAL_RL) return WritingMode.RightToLeftWritingMode;
    return WritingMode.TopToBottomWritingMode;
  }

  public Style.ContentPosition justifyContentPosition()
  {
    // Identity compare on the resolved value. The baseline positions and
    // ContentDistributionDefault are never produced here, and unset or other values give Normal.
    CSSValue mode = getAttribute("justify-content");
    if (mode == CSSName.CENTER) return Style.ContentPosition.ContentPositionCenter;
    if (mode == CSSName.START) return ContentPosition.ContentPositionStart;
    if (mode == CSSName.END) return ContentPosition.ContentPositionEnd;
    if (mode == CSSName.LEFT) return ContentPosition.ContentPositionLeft;
    if (mode == CSSName.RIGHT) return ContentPosition.ContentPositionRight;
    if (mode == CSSName.FLEX_START) return ContentPosition.ContentPositionFlexStart;
    if (mode == CSSName.FLEX_END) return ContentPosition.ContentPositionFlexEnd;
    if (mode == CSSName.STRETCH) return ContentPosition.ContentDistributionStretch;
    if (mode == CSSName.SPACE_BETWEEN) return ContentPosition.ContentDistributionSpaceBetween;
    if (mode == CSSName.SPACE_AROUND) return ContentPosition.ContentDistributionSpaceAround;
    if (mode == CSSName.SPACE_EVENLY) return ContentPosition.ContentDistributionSpaceEvenly;
    return Style.ContentPosition.ContentPositionNormal;
  }

  public enum ContentPosition
  {
    ContentPositionNormal, ContentPositionBaseline,
    ContentPositionLastBaseline, ContentPositionCenter, ContentPositionStart,
    ContentPositionEnd, ContentPositionFlexStart, ContentPositionFlexEnd,
    ContentPositionLeft, ContentPositionRight,
    ContentDistributionDefault,
    ContentDistributionSpaceBetween, ContentDistributionSpaceAround,
    ContentDistributionSpaceEvenly, ContentDistributionStretch
  }

  public Length flexBasis()
  {
    return getLengthAttributeValue("flex-basis");
  }

  public EFlexWrap flexWrap()
  {
    // Unset or unrecognized flex-wrap values mean no wrapping.
    CSSValue wrap = getAttribute("flex-wrap");
    if (wrap == CSSName.NOWRAP) return EFlexWrap.FlexNoWrap;
    if (wrap == CSSName.WRAP) return EFlexWrap.FlexWrap;
    if (wrap == CSSName.WRAP_REVERSE) return EFlexWrap.FlexWrapReverse;
    return EFlexWrap.FlexNoWrap;
  }

  public enum EFlexWrap
  {
    FlexNoWrap, FlexWrap, FlexWrapReverse
  }

  public EFlexDirection flexDirection()
  {
    // Unset or unrecognized flex-direction values mean row.
    CSSValue direction = getAttribute("flex-direction");
    if (direction == CSSName.ROW) return EFlexDirection.FlowRow;
    if (direction == CSSName.ROW_REVERSE) return EFlexDirection.FlowRowReverse;
    if (direction == CSSName.COLUMN) return EFlexDirection.FlowColumn;
    if (direction == CSSName.COLUMN_REVERSE) return EFlexDirection.FlowColumnReverse;
    return EFlexDirection.FlowRow;
  }

  public enum EFlexDirection
  {
    FlowRow, FlowRowReverse, FlowColumn, FlowColumnReverse
  }

  public boolean isColumnFlexDirection()
  {
    EFlexDirection dir = flexDirection();
    return dir == EFlexDirection.FlowColumn || dir == EFlexDirection.FlowColumnReverse;
  }

  public enum SizeType {
    MainOrPreferredSize,
    MinSize,
    MaxSize
  }

  public Length flexGrow()
  {
    // No default is applied, so an unset flex-grow comes back as UNDEFINED.
    return getLengthAttributeValue("flex-grow");
  }

  public Length flexShrink()
  {
    // An unset flex-shrink defaults to a length of 1, built by the owner's factory.
    return getLengthAttributeValue("flex-shrink", 1);
  }

  public enum EBoxOrient {
    HORIZONTAL,
    VERTICAL
  }

  public enum EOverflow {
    OVISIBLE,
    OHIDDEN,
    OSCROLL,
    OAUTO,
    OOVERLAY,
    OPAGEDX,
    OPAGEDY
  }

  public EOverflow overflowX() {
    // Both axes read the overflow key only. Every value except hidden, including scroll and auto,
    // reports visible.
    String overflow = getAttributeValue("overflow", "visible");
    if ("hidden".equals(overflow)) return EOverflow.OHIDDEN;
    else
      return EOverflow.OVISIBLE;
  }

  public EOverflow overflowY() {
    String overflow = getAttributeValue("overflow", "visible");
    if ("hidden".equals(overflow)) return EOverflow.OHIDDEN;
    else
      return EOverflow.OVISIBLE;
  }

  public boolean isVerticalWritingMode(Style.WritingMode writingMode) {
    // Only the two vertical modes count as vertical. Both horizontal modes, including
    // bottom-to-top, count as horizontal.
    return writingMode == Style.WritingMode.LeftToRightWritingMode || writingMode == Style.WritingMode.RightToLeftWritingMode;
  }

  public boolean isHorizontalWritingMode(Style.WritingMode writingMode) {
    return !isVerticalWritingMode(writingMode);
  }

  public boolean isHorizontalWritingMode() {
    return !isVerticalWritingMode(writingMode());
  }

  public Length left() {
    return getLengthAttributeValue("left");
  }

  public Length right() {
    return getLengthAttributeValue("right");
  }

  public Length top() {
    return getLengthAttributeValue("top");
  }

  public Length bottom() {
    return getLengthAttributeValue("bottom");
  }

  public boolean hasAutoLeftAndRight() {
    // True only when both sides resolve to auto lengths.
    return left().isAuto() && right().isAuto();
  }

  public boolean hasAutoTopAndBottom() {
    return top().isAuto() && bottom().isAuto();
  }

  public boolean hasAutoLeftOrRightMargin() {
    return marginLeft().isAuto() || marginRight().isAuto();
  }

  public boolean hasStaticInlinePosition(boolean horizontal) {
    // horizontal picks the left and right pair for the inline axis, and top and bottom otherwise.
    // hasStaticBlockPosition uses the opposite pair.
    return horizontal ? hasAutoLeftAndRight() : hasAutoTopAndBottom();
  }

  public boolean hasStaticBlockPosition(boolean horizontalWritingMode) {
    return horizontalWritingMode ? hasAutoTopAndBottom() : hasAutoLeftAndRight();
  }

  public enum LogicalBoxSide {
    BeforeSide,
    EndSide,
    AfterSide,
    StartSide
  }

  public enum PhysicalBoxSide {
    NilSide,
    TopSide,
    RightSide,
    BottomSide,
    LeftSide
  }

  public enum LineDirectionMode {
    HorizontalLine,
    VerticalLine
  };

  public enum LinePositionMode {
    PositionOnContainingLine,
    PositionOfInteriorLineBoxes
  };

  public Length marginBeforeUsing(Style parentStyle) {
    return Length.UNDEFINED;
  }
  public Length marginAfterUsing(Style parentStyle) {
    return Length.UNDEFINED;
  }
  public Length marginStartUsing(Style parentStyle) {
    return Length.UNDEFINED;
  }
  public Length marginEndUsing(Style parentStyle) {
    return Length.UNDEFINED;
  }

  public boolean hasMargin() {
    // True when any one of the four physical margins is not auto.
    return !marginLeft().isAuto() || !marginRight().isAuto() || !marginTop().isAuto() || !marginBottom().isAuto();
  }

  public CSSValue boxSizing() {
    return getAttribute("box-sizing");
  }

  public enum EBoxAlignment {
    BSTRETCH,
    BSTART,
    BCENTER,
    BEND,
    BBASELINE
  }

  public EBoxAlignment boxAlign() {
    CSSValue val = getAttribute("box-align");
    // Unset, stretch and unrecognized values give stretch.
    if (val == null || CSSName.STRETCH == val)
    {
      return EBoxAlignment.BSTRETCH;
    } else if (CSSName.START == val)
    {
      return EBoxAlignment.BSTART;
    } else if (CSSName.CENTER == val)
    {
      return EBoxAlignment.BCENTER;
    } else if (CSSName.END == val)
    {
      return EBoxAlignment.BEND;
    } else if (CSSName.BASELINE == val)
    {
      return EBoxAlignment.BBASELINE;
    } else if (CSSName.INHERIT == val) {
      AbstractElement sav = owner;
      EBoxAlignment res = owner.getParent().style().boxAlign();
      owner = sav;
      return res;
    }
    return EBoxAlignment.BSTRETCH;
  }

  public EBoxOrient boxOrient()
  {
    CSSValue val = getAttribute("box-orient");
    // Unset, horizontal, inline-axis and block-axis give horizontal.
    if (val == null || CSSName.HORIZONTAL == val) {
      return EBoxOrient.HORIZONTAL;
    } else if (CSSName.VERTICAL == val) {
      return EBoxOrient.VERTICAL;
    } else if (CSSName.INLINE_AXIS == val || CSSName.BLOCK_AXIS == val || CSSName.INHERIT != val) {
      return EBoxOrient.HORIZONTAL;
    }


    AbstractElement sav = owner;
    EBoxOrient res = owner.getParent().style().boxOrient();
    owner = sav;
    return res;
  }

  public boolean isFlippedBlocksWritingMode() {
    // vertical-rl and horizontal-bt count as flipped. vertical-lr and horizontal-tb do not.
    WritingMode wm = writingMode();
    return wm == WritingMode.RightToLeftWritingMode || wm == WritingMode.BottomToTopWritingMode;
  }

  public enum SizingState {
    ColumnSizingFirstIteration,
    RowSizingFirstIteration,
    ColumnSizingSecondIteration,
    RowSizingSecondIteration
  }

  public enum SizingOperation {
    TrackSizing,
    IntrinsicSizeComputation
  }

  public enum GridSpanType {
    UntranslatedDefinite,
    TranslatedDefinite,
    Indefinite
  }

  public enum GridAxisPosition {
    GridAxisStart,
    GridAxisEnd,
    GridAxisCenter
  }

  public enum TrackSizeComputationPhase {
    ResolveIntrinsicMinimums,
    ResolveContentBasedMinimums,
    ResolveMaxContentMinimums,
    ResolveIntrinsicMaximums,
    ResolveMaxContentMaximums,
    MaximizeTracks
  }

  public enum GridTrackSizingDirection {
    ForColumns,
    ForRows
  }

  public enum TrackSizeRestriction {
    AllowInfinity,
    ForbidInfinity
  }

  public enum FlexSign {
    PositiveFlexibility,
    NegativeFlexibility
  }

  public enum PositionedLayoutMode {
    FlipForRowReverse,
    NoFlipForRowReverse
  }

  public enum MarkingBehavior {
    MarkOnlyThis,
    MarkContainingBlockChain
  }

  public enum OverflowAlignment {
    OverflowAlignmentDefault,
    OverflowAlignmentUnsafe,
    OverflowAlignmentSafe
  }

  public enum GridTrackSizeType {
    LengthTrackSizing,
    MinMaxTrackSizing,
    FitContentTrackSizing
  }

  public enum GridLengthType {
    LengthType,
    FlexType
  }

  public enum GridPositionType {
    AutoPosition,
    ExplicitPosition,
    SpanPosition,
    NamedGridAreaPosition
  }

  public enum GridPositionSide {
    ColumnStartSide,
    ColumnEndSide,
    RowStartSide,
    RowEndSide
  }
}

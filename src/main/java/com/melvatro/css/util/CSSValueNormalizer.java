/*
 * Contract for turning a property's CSS value into a normalized or expanded form.
 */
package com.melvatro.css.util;

import com.melvatro.css.CSSValue;

public interface CSSValueNormalizer {
  Object normalize(String property, CSSValue value);
  Object expand(String property, CSSValue value);
}

package com.melvatro.css;

/**
 * A number with its unit as written: "12px", "1.5em", "50%", or a bare number with an empty unit.
 * The unit is kept in lower case.
 */
public class CSSLength extends CSSValue {

  private double value;
  private String unit;

  public CSSLength(double value, String unit) {
    this.value = value;
    this.unit = unit == null ? "" : unit.toLowerCase();
  }

  public double getValue() {
    return value;
  }

  public String getUnit() {
    return unit;
  }

  public String toString() {
    if (value == Math.rint(value) && Math.abs(value) < 1e9)
      return (long) value + unit;
    return value + unit;
  }

}

/*
 * Checks how lengths turn physical units into points, how percentages and font-relative units
 * resolve against a base, and how lengths print as CSS text. It also checks that the factory and
 * the shared constants hand out one instance for equal lengths, and when a set of four box side
 * lengths counts as undefined.
 */
package com.melvatro.html.doc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Units, percentages, auto and the sharing of equal lengths.
 */
class LengthTest {

    /**
     * JUnit Jupiter makes a new test instance for each test method by default, so each test's
     * instance checks run against a factory created for that test.
     */
    private final LengthFactory factory = new LengthFactory();

    @Test
    void physicalUnitsConvertToPointsAndPrintAsCss() {
        // Fixed lengths ignore the base of 0 and the null element; one inch gives 72 points.
        assertEquals(72f, factory.instance(Length.Type.Fixed, 1f, Length.PhysicalUnit.IN).computeValue(0, null), 1e-4);
        assertEquals(28.35f, factory.instance(Length.Type.Fixed, 1f, Length.PhysicalUnit.CM).computeValue(0, null), 1e-3);
        // The PA unit is the pica: 2 picas give 24 points, so one pica is 12 points.
        assertEquals(24f, factory.instance(Length.Type.Fixed, 2f, Length.PhysicalUnit.PA).computeValue(0, null), 1e-4);
        // Float formatting keeps the fraction as written, 2.5 followed by the CSS unit suffix.
        assertEquals("2.5cm", factory.instance(Length.Type.Fixed, 2.5f, Length.PhysicalUnit.CM).toString());
        // A whole number still prints with ".0", and the PA unit prints with the CSS suffix "pc",
        // not its enum name.
        assertEquals("1.0pc", factory.instance(Length.Type.Fixed, 1f, Length.PhysicalUnit.PA).toString());
    }

    @Test
    void relativeLengthsResolveAgainstTheirBase() {
        // A percent length stores the fraction 0.25, not 25.
        Length quarter = factory.instance(Length.Type.Percent, 0.25f);
        // The stored fraction times the base gives the result: 0.25 * 400 = 100.
        assertEquals(100f, quarter.computeValue(400, null));
        // percent() scales the fraction back up by 100, and toString prints it with no decimals,
        // unlike the physical units.
        assertEquals(25f, quarter.percent(), 1e-4);
        assertEquals("25%", quarter.toString());
        assertTrue(quarter.isPercentOrCalculated() && quarter.isSpecified() && !quarter.isFixed());

        // without an element, em and rem count the 16 pixels of the default font size
        assertEquals(24f, factory.instance(Length.Type.Relative, 1.5f).computeValue(400, null));
        // A root-relative 2 also counts 16 pixels per unit: 2 * 16 = 32, whatever the base.
        assertEquals(32f, factory.instance(Length.Type.RootRelative, 2f).computeValue(400, null));
        assertEquals(300f, Length.FILL_AVAILABLE_INLINE.computeValue(300, null));

        // a fixed length ignores the base and its int value is truncated
        Length fixed = factory.instance(Length.Type.Fixed, -2.9f);
        assertEquals(-2.9f, fixed.computeValue(400, null));
        // The cast truncates toward zero, so -2.9 becomes -2 rather than the floor -3.
        assertEquals(-2, fixed.computeIntValue(400, null));
        assertTrue(fixed.isNegative() && !fixed.isPositive());
    }

    @Test
    void autoLengthsAndTheFactorysSharedInstances() {
        // "auto" is UNDEFINED; an auto length carrying a number is auto but not undefined
        assertSame(Length.UNDEFINED, factory.instance(Length.Type.Auto, 0f));
        // The float-only overload makes an auto-typed length that keeps its number, so it is a
        // different object from UNDEFINED.
        Length number = factory.instance(0.001f);
        assertTrue(number.isAuto());
        assertFalse(number.isUndefined());
        assertTrue(Length.UNDEFINED.isAuto() && Length.UNDEFINED.isUndefined());
        // UNDEFINED resolves to 0 whatever the base.
        assertEquals(0f, Length.UNDEFINED.computeValue(500, null));
        assertFalse(Length.UNDEFINED.isSpecified() || Length.NORMAL.isSpecified() || Length.FILL_AVAILABLE_INLINE.isAuto());

        // The double overload also returns the shared constant for a fixed 1.0.
        assertSame(Length.DEFAULT_1, factory.instance(Length.Type.Fixed, 1.0));
        // Two requests with the same type and value give one shared instance.
        assertSame(factory.instance(Length.Type.Percent, 0.5f), factory.instance(Length.Type.Percent, 0.5f));
        // the same number in another type or unit is another length
        assertNotSame(Length.DEFAULT_1, factory.instance(Length.Type.Percent, 1f));
        assertNotSame(Length.DEFAULT_1, factory.instance(Length.Type.Fixed, 1f, Length.PhysicalUnit.PT));
        // The unit takes part in equality as well as identity, so a 1pt length differs from
        // DEFAULT_1.
        assertFalse(Length.DEFAULT_1.equals(factory.instance(Length.Type.Fixed, 1f, Length.PhysicalUnit.PT)));

        // A gap of 0.0001 counts as equal and a gap of 0.5 does not; the exact tolerance lies
        // somewhere between.
        assertTrue(Length.areEssentiallyEqual(300f, 300.0001f));
        assertFalse(Length.areEssentiallyEqual(300f, 300.5f));
    }

    @Test
    void boxLengthsAreUndefinedOnlyWhenNoSideSetsAnything() {
        Length zero = Length.DEFAULT_0;
        assertTrue(BoxLengths.UNDEFINED.undefined());
        // Four explicit zero sides are still undefined, the same as the UNDEFINED constant.
        assertTrue(BoxLengths.instance(zero, zero, zero, zero).undefined());
        // an auto border width still draws once a border style is set
        assertFalse(BoxLengths.instance(zero, Length.UNDEFINED, zero, zero).undefined());
        // A non-zero side length is enough to make the box defined.
        assertFalse(BoxLengths.instance(zero, zero, Length.DEFAULT_2, zero).undefined());
        // A null side is stored as Length.UNDEFINED, as the left field shows for a null first
        // argument.
        assertSame(Length.UNDEFINED, BoxLengths.instance(null, zero, zero, zero).left);
    }
}

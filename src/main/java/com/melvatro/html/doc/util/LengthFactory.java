/*
 * Hands out Length values and reuses earlier equal ones. Each request builds a candidate, searches
 * the shared cache list with indexOf, and returns the equal entry it finds; otherwise it appends
 * the candidate and returns that. The cache starts out holding the predefined Length constants, so
 * a request equal to one of them returns the constant itself. Whether two lengths count as equal
 * is decided by their equals methods.
 */
package com.melvatro.html.doc.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Intercepts the creation of Length objects and puts the compatible ones
 * together, to minimize the length list.
 */
public class LengthFactory {

    /**
     * This class only ever adds entries. Each lookup is a linear scan, so its cost grows with the
     * number of distinct lengths requested.
     */
    public List<Length> cache;

    public LengthFactory() {
        cache = new ArrayList<Length>();
        cache.add(Length.UNDEFINED);
        cache.add(Length.DEFAULT_0);
        cache.add(Length.DEFAULT_1);
        cache.add(Length.DEFAULT_2);
        cache.add(Length.NORMAL);
        cache.add(Length.MAX_CONTENT);
        cache.add(Length.FILL_AVAILABLE_INLINE);
    }

    public Length instance() {
        return Length.UNDEFINED;
    }

    /**
     * Shorthand that tags the value with Length.Type.Auto.
     */
    public Length instance(float value) {
        return instance(Length.Type.Auto, value);
    }

    public Length instance(Length.Type vtype, float value) {
        Length obj = new Length(vtype, value);
        // indexOf returns -1 on a miss; the candidate is then cached, so later equal requests get
        // this same instance.
        int ind = cache.indexOf(obj);
        if (ind < 0) {
            cache.add(obj);
            return obj;
        } else {
            return cache.get(ind);
        }
    }

    public Length instance(Length.Type vtype, float value, Length.PhysicalUnit unit) {
        // The candidate carries a unit, so whether it matches a cached entry also depends on how
        // equals treats the unit.
        Length obj = new PhysicalLength(vtype, value, unit);
        int ind = cache.indexOf(obj);
        if (ind < 0) {
            cache.add(obj);
            return obj;
        } else {
            return cache.get(ind);
        }
    }

    /**
     * The double is narrowed to float before the lookup, so values that differ only beyond float
     * precision share one cached entry.
     */
    public Length instance(Length.Type vtype, double value) {
        return instance(vtype, (float) value);
    }

    public Length instance(Length.Type vtype, double value, Length.PhysicalUnit unit) {
        return instance(vtype, (float) value, unit);
    }
}

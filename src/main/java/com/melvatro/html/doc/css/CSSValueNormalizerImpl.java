/*
 * Expands and flattens one CSS declaration by delegating to a CssRuntime: normalize runs
 * expandProperty and then flattenValue on each resulting value. expand runs only the expansion
 * step, and keeps an !important marker by unwrapping a CSSImportant first and rewrapping what
 * comes back.
 */
package com.melvatro.html.doc.css;

import com.melvatro.css.CSSImportant;
import com.melvatro.css.CSSValue;
import com.melvatro.css.util.CSSValueNormalizer;

import java.util.HashMap;
import java.util.Iterator;

public class CSSValueNormalizerImpl implements CSSValueNormalizer
{
    private com.melvatro.html.doc.css.CssRuntime runtime;

    public CSSValueNormalizerImpl(com.melvatro.html.doc.css.CssRuntime runtime)
    {
        this.runtime = runtime;
    }

    /**
     * A single CSSValue result is flattened directly; any other result, including null, is
     * returned as expandProperty produced it.
     */
    public Object normalize( String name, CSSValue value )
    {
        Object res = runtime.expandProperty(name, value);
        if (res instanceof CSSValue)
            return runtime.flattenValue(name, (CSSValue)res);
        else if (res instanceof HashMap)
        {
            // Replacing the value of an existing key is not a structural change to a HashMap, so
            // the put during this keySet iteration leaves the iterator valid.
            Iterator ii = ((HashMap)res).keySet().iterator();
            while(ii.hasNext())
            {
                String key = (String)ii.next();
                // Each entry is flattened under its own key, not under the declared name.
                CSSValue v = (CSSValue) ((HashMap)res).get(key);
                ((HashMap)res).put(key, runtime.flattenValue(key,v));
            }
        }
        return res;
    }

    public Object expand(String name, CSSValue value)
    {
        if (value instanceof CSSImportant)
        {
            // The inner value is expanded on its own, so the runtime sees the value without the
            // importance wrapper.
            CSSValue val = (CSSValue)((CSSImportant) value).getValue();
            Object res = runtime.expandProperty(name,val);
            // If expansion yields null, the original CSSImportant is returned unchanged.
            if (res != null)
            {
                if (res instanceof HashMap)
                {   Iterator ii = ((HashMap)res).keySet().iterator();
                    while(ii.hasNext())
                    {
                        String key = (String)ii.next();
                        Object v = ((HashMap)res).get(key);
                        ((HashMap)res).put(key, new CSSImportant((CSSValue) v));
                    }
                    return res;
                }
                else
                {
                    return new CSSImportant((CSSValue)res);
                }
            }
            else
                return value;
        }
        return runtime.expandProperty(name,value);
    }

}

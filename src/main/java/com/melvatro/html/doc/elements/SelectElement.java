/*
 * Select-list node that reads type, checked, size and multiple from style attributes and looks up
 * options by their position among its children.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CSSValue;
import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.parser.HtmlConstants;
import com.melvatro.html.parser.HtmlTag;

import java.util.List;

public class SelectElement extends BranchElement {
    public SelectElement(BranchElement parent, Style props, HtmlTag tag, Document document) {
        super(parent, props, tag, null, document);
    }

    public CSSValue getType() {
        return style.getAttribute("type");
    }

    public boolean isChecked() {
        return style.getAttribute("checked") != null;
    }

    public boolean allowsMultiselect() {
        // A size below 1 is raised to 1, and multiselect needs both a size of at least 2 and the
        // multiple attribute. Example: size 1 with multiple gives false; size 4 with multiple
        // gives true.
        int size = Math.max(1, style.getIntAttributeValue("size", 1));
        if (size < 2) return false;
        return style.getAttribute("multiple") != null;
    }

    /**
     * Counts OPTION children in document order and looks one level into OPTGROUP children; other
     * tags are skipped and not counted. Example: children OPTION, OPTGROUP(OPTION, OPTION), OPTION
     * get indices 0, 1, 2, 3. A negative ind, or one past the last option, returns null.
     */
    public OptionElement getOption(int ind) {
        List<Element> optionElements = getChildren();
        if (optionElements == null) return null;
        int i = 0;
        for (Element opt : optionElements) {
            if (opt.getTag() == HtmlConstants.OPTGROUP) {
                List<Element> optgroupElements = opt.getChildren();
                if (optgroupElements == null) continue;
                for (Element optg : optgroupElements) {
                    if (optg.getTag() == HtmlConstants.OPTION) {
                        if (i == ind) return (OptionElement) optg;
                        i++;
                    }
                }
            } else if (opt.getTag() == HtmlConstants.OPTION) {
                if (i == ind) return (OptionElement) opt;
                i++;
            }
        }
        return null;
    }

}

/*
 * Contract for items placed in a row: the row assigns itself and an x position, then reads the
 * widths, heights and baseline to align the items.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.Context;

public interface InlineItem {

    int getBaseline(Context context);

    float getWidth();

    float getOuterWidth();

    int getHeight();

    int getOuterHeight();

    void setX(float x);

    float getX();

	void assignToRow(RowRenderer row);

    StringBuilder dump(int mode, int indent);

    boolean isRTL();

    char getFirstContentChar();
}

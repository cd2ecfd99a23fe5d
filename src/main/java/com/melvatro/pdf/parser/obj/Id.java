package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.Objects;

/**
 * Number and generation of an indirect object in the document it was read from (or created in),
 * and the number it gets in the written file. Objects.getId keeps one Id per number and
 * generation, so Ids compare by identity.
 */
public final class Id {

    public int num;
    public int gen;
    public Objects xref;
    public boolean inUse;
    public int newNum;
    private int newGen;

    public Id(int num, int gen, Objects xref) {
        this.num = num;
        this.gen = gen;
        this.xref = xref;
    }

    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }

    public void setNew(int num, int gen) {
        this.newNum = num;
        this.newGen = gen;
    }

    /**
     * "num gen" as written: the new number once one is assigned, else the original one.
     */
    public String toString() {
        if (newNum > 0) {
            return newNum + " " + newGen;
        }
        return num + " " + gen;
    }
}

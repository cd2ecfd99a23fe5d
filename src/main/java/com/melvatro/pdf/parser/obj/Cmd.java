package com.melvatro.pdf.parser.obj;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A bare keyword of the PDF syntax (obj, endobj, R, xref, trailer, f, n, and the delimiters [ ]
 * &lt;&lt; &gt;&gt;). There is one instance per keyword, so callers compare them with ==.
 */
public final class Cmd extends PdfObject {

    private static final ConcurrentHashMap<String, Cmd> CMDS = new ConcurrentHashMap<>();

    public final String cmd;

    private Cmd(String cmd) {
        this.cmd = cmd;
    }

    public static Obj get(String cmd) {
        Cmd c = CMDS.get(cmd);
        if (c == null) {
            c = new Cmd(cmd);
            Cmd old = CMDS.putIfAbsent(cmd, c);
            if (old != null) {
                c = old;
            }
        }
        return c;
    }

    public String toString() {
        return cmd;
    }

    public int getType() {
        return CMD;
    }
}

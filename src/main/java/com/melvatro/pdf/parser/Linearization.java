package com.melvatro.pdf.parser;

import com.melvatro.pdf.parser.obj.Dict;
import com.melvatro.pdf.parser.obj.Int;
import com.melvatro.pdf.parser.obj.Obj;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.stream.Stream;

/**
 * The linearization parameter dictionary, the first object of a linearized file (ISO 32000-1,
 * annex F).
 */
public class Linearization {

    private final int length;
    private final int mainXRefEntriesOffset;

    /**
     * @throws InvalidPdfFileFormatException when the first object is no linearization dictionary
     */
    public Linearization(Stream stream, Objects xref) {
        Stream s = stream.makeSubStream(stream.start, stream.end - stream.start, null);
        Parser parser = new Parser(new Lexer(s), false, xref);
        Obj num = parser.getObj();
        Obj gen = parser.getObj();
        Obj cmd = parser.getObj();
        Obj dict = parser.getObj();
        if (num.getType() != Obj.INT || gen.getType() != Obj.INT || cmd.getType() != Obj.CMD
                || !(dict instanceof Dict) || !((Dict) dict).has("Linearized")) {
            throw new InvalidPdfFileFormatException("not a linearized file");
        }
        length = intValue((Dict) dict, "L");
        mainXRefEntriesOffset = intValue((Dict) dict, "T");
    }

    private static int intValue(Dict dict, String key) {
        PdfObject o = dict.get(key);
        if (!(o instanceof Int)) {
            throw new InvalidPdfFileFormatException("invalid linearization entry " + key);
        }
        return ((Int) o).value;
    }

    /**
     * The file length the linearization data was made for (L).
     */
    public int getLength() {
        return length;
    }

    /**
     * The offset of the first entry of the main cross-reference table (T).
     */
    public int getMainXRefEntriesOffset() {
        return mainXRefEntriesOffset;
    }
}

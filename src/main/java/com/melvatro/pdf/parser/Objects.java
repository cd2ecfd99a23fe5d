/*
 * Builds and reads the cross-reference index of a PDF document, which maps object numbers to file
 * offsets or to slots inside object streams, and loads objects on demand. In reading mode the
 * caller queues start offsets with setStartXRef and then calls parse. parse walks that queue
 * through classic xref tables and xref streams, following Prev and XRefStm links. If that fails,
 * it re-indexes the file by scanning the raw bytes for object headers and trailers. fetch resolves
 * a number through the entries map, parses the object at its offset or unpacks the object stream
 * holding it, decrypts when an Encrypt dictionary was found, and caches the result. In building
 * mode objects are registered with add, which numbers them downward from Integer.MAX_VALUE, and a
 * new trailer with a generated ID is created.
 */
package com.melvatro.pdf.parser;

import com.melvatro.pdf.builder.WatermarkObject;
import com.melvatro.pdf.parser.obj.Array;
import com.melvatro.pdf.parser.obj.Cmd;
import com.melvatro.pdf.parser.obj.Dict;
import com.melvatro.pdf.parser.obj.DictObject;
import com.melvatro.pdf.parser.obj.Id;
import com.melvatro.pdf.parser.obj.Int;
import com.melvatro.pdf.parser.obj.Obj;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.Ref;
import com.melvatro.pdf.parser.obj.Str;
import com.melvatro.pdf.parser.obj.StreamObject;
import com.melvatro.pdf.parser.stream.Stream;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class Objects {
    /**
     * First dictionary produced by readXRef, either a table trailer or an xref stream dictionary;
     * since the queue starts at the newest section, this becomes the document trailer.
     */
    private Dict topDict;
    public Dict trailer;
    private Stream stream;
    /**
     * Object number to Entry. The table and stream readers insert with putIfAbsent, so the section
     * read first keeps its entry over older Prev sections.
     */
    private HashMap<Integer, Entry> entries;
    private String password;
    /**
     * Keyed by offsets already queued through XRefStm, or found as xref streams during a scan, so
     * the same section is not queued twice.
     */
    private HashMap xrefstms;
    /**
     * Offsets of xref stream objects found by indexObjects, kept in file order and replayed one at
     * a time through readXRef.
     */
    private java.util.Vector xrefStms;
    /**
     * Parsed or added objects by object number; fetch consults it before reading the file, and add
     * and updateWatermarks write to it.
     */
    private HashMap<Integer, PdfObject> cache;
    /**
     * Resume points for the section currently being read; each is non-null only while its table or
     * stream is being processed.
     */
    private TableState tableState;
    private StreamState streamState;
    /**
     * Int offsets processed in order by readXRef; the list grows while it is walked as Prev and
     * XRefStm links are appended.
     */
    private java.util.Vector startXRefQueue;


    /**
     * Set by parse only when the trailer has both Encrypt and an ID array; when it is non-null,
     * fetch decrypts objects unless told to suppress it.
     */
    public Crypto.CipherTransformFactory encrypt;
    public Crypto.CipherTransformFactory newEncrypt;
    private PdfDoc main;
    public int objectCounter;


    /**
     * Checkpoint for readXRefTable: the stream position, entry index and parser lookahead buffers
     * before the next entry, plus the pending subsection header. Reading restores all of these, so
     * the parser's two buffered tokens must travel with the position.
     */
    public class TableState {
        public int entryNum;
        public int streamPos;
        public Obj parserBuf1;
        public Obj parserBuf2;

        public Obj firstEntryNum;
        public Obj entryCount;

        public TableState(int entryNum, int streamPos, Obj parserBuf1, Obj parserBuf2) {
            this.entryNum = entryNum;
            this.streamPos = streamPos;
            this.parserBuf1 = parserBuf1;
            this.parserBuf2 = parserBuf2;

        }
    }

    /**
     * One xref record. For uncompressed objects, offset is a byte position and gen the generation.
     * For objects inside an object stream, offset holds that stream's object number and gen the
     * object's index within it, as fetch relies on.
     */
    public class Entry {
        public int offset;
        public int num;
        public int gen;
        public boolean free;
        public boolean uncompressed;
        public Obj firstEntryNum;
        public Obj entryCount;

        @Override
        public String toString() {
            return num + ":" + gen + " " + (free ? "free, " : "") + (uncompressed ? "uncomp, " : "") + offset;
        }
    }


    /**
     * Resume point for readXRefStream: the remaining Index pairs, the W field widths, and the
     * entry index and byte position to continue from.
     */
    public class StreamState {
        public Array entryRanges;
        public Array byteWidths;
        public int entryNum;
        public int streamPos;

        public StreamState(Array entryRanges, Array byteWidths, int entryNum, int streamPos) {
            this.entryRanges = entryRanges;
            this.byteWidths = byteWidths;
            this.entryNum = entryNum;
            this.streamPos = streamPos;
        }
    }

    /**
     * Numbers for added objects are taken by pre-decrement, so the first add yields
     * Integer.MAX_VALUE - 1, the next MAX_VALUE - 2, and so on.
     */
    public int newObjectCounter = Integer.MAX_VALUE;
    /**
     * Interns Id instances by the key "num:gen" so that every lookup of the same pair yields the
     * same object.
     */
    public HashMap ids = new HashMap();

    /**
     * Building-mode constructor. Root and info are added first, so with a fresh counter root gets
     * MAX_VALUE - 1 and info MAX_VALUE - 2. The trailer's ID array holds the same generated string
     * twice, and Info and Root point at the two new numbers with generation 0.
     */
    public Objects(PdfDoc main, Dict root, Dict info) {
        cache = new HashMap();
        entries = new HashMap();
        this.main = main;
        int rootID = add(root);
        int infoID = add(info);
        trailer = new DictObject(this);
        Str id = new Str(generateID(main.getRuntimeProperty("melvatro.document.id")));
        Array idArray = new Array(this);
        idArray.add(id);
        idArray.add(id);
        trailer.set("ID", idArray);
        trailer.set("Info", new Ref(getId(infoID, 0), this));
        trailer.set("Root", new Ref(getId(rootID, 0), this));
    }

    /**
     * Reading-mode constructor: only allocates the maps and queues; setStartXRef must then be
     * called before parse, because readXRef walks only what was queued.
     */
    public Objects(Stream main, String password) {
        this.stream = main;
        entries = new HashMap();
        xrefstms = new HashMap();
        xrefStms = new java.util.Vector();
        startXRefQueue = new java.util.Vector();
        cache = new HashMap();
        this.password = password;
    }



    /**
     * Returns the cached Id for num and gen, creating and registering one on first use, so
     * identity comparison of Ids works across the document.
     */
    public final Id getId(int num, int gen) {
        String key = num + ":" + gen;
        Id id = (Id) ids.get(key);
        if (id == null) {
            id = new Id(num, gen, this);
            ids.put(key, id);
        }
        return id;
    }

    /**
     * Queues the offset named by startxref; readXRef starts from whatever is at the head of this
     * queue.
     */
    public void setStartXRef(Int start) {
        startXRefQueue.add(start);
    }

    /**
     * Reads the index normally and, on an exception or a missing trailer, calls itself once with
     * recoveryMode true. In recovery, exceptions propagate and a null trailer only logs and
     * returns, leaving trailer and encrypt unset.
     */
    public void parse(int objectCounter, boolean recoveryMode) throws Exception {
        this.objectCounter = objectCounter;
        Dict trailerDict = null;
        try {
            if (!recoveryMode) {
                trailerDict = readXRef(false);
            } else {
                Util.warn("Re-indexing all PDF objects");
                trailerDict = indexObjects();
            }
        } catch (Exception e) {
            if (!recoveryMode) {
                Util.info("Attempt to re-parse in recovery mode");
                parse(objectCounter,true);
                return;
            }
            throw e;
        }
        if (trailerDict == null) {
            if (!recoveryMode) {
                Util.info("Attempt to re-parse PDF in recovery mode");
                parse(objectCounter,true);
                return;
            }
            Util.info("Cannot read document XREF");
            return;
        }
        // trailerDict becomes the document trailer only after the index has been read
        // successfully.
        trailerDict.assignXref(this);
        this.trailer = trailerDict;
        Dict encryptDict = null;
        Obj o = trailer.get("Encrypt");
        // Without an Encrypt entry there is nothing to set up, and encrypt stays null.
        if (o == null) return;
        if (o instanceof Ref) {
            encryptDict = (Dict) fetchIfRef((Ref) o);
        } else if (o instanceof Dict)
            encryptDict = (Dict) o;
        if (encryptDict != null) {
            Obj ids = trailerDict.get("ID");
            // The cipher factory is built only when the trailer carries an ID array; its first
            // element becomes the document id, or null when the array is empty.
            if (ids != null && ids.getType() == Obj.ARRAY) {
                Array idArray = (Array) ids;
                byte[] docid = idArray.size() > 0 ? ((Str) idArray.get(0)).getBytes() : null;
                encrypt = new Crypto.CipherTransformFactory(encryptDict, docid, password);
            }
        }
    }

    /**
     * Reads one classic xref table starting from the parser's current position, then requires the
     * trailer keyword followed by a dictionary, which is returned. The resume state is created
     * only if absent, so an existing checkpoint is continued rather than reset.
     */
    public Dict processXRefTable(Parser parser) throws InvalidPdfFileFormatException {
        if (tableState == null) {
            tableState = new TableState(0,
                    parser.lexer.stream.pos,
                    parser.buf1, parser.buf2);
        }

        Obj obj = readXRefTable(parser);
        if (obj != Cmd.get("trailer")) {
            throw new InvalidPdfFileFormatException("invalid XRef table: could not find trailer dictionary");
        }
        obj = parser.getObj();
        // Cleared after the trailer is read so the next table starts from its own position and not
        // this one's checkpoint.
        tableState = null;
        if (obj.getType() != Obj.DICT) {
            throw new InvalidPdfFileFormatException("invalid XRef table: could not parse trailer dictionary");
        }
        return (Dict) obj;
    }

    /**
     * Loops over subsections until the trailer keyword appears. Each subsection header "first
     * count" is followed by count lines "offset gen f|n". For example, header 10 2 yields objects
     * 10 and 11. The checkpoint is refreshed before every entry.
     */
    public Obj readXRefTable(Parser parser) throws InvalidPdfFileFormatException {
        Obj first;
        Obj count;
        Stream stream = parser.lexer.stream;
        stream.pos = tableState.streamPos;
        parser.buf1 = tableState.parserBuf1;
        parser.buf2 = tableState.parserBuf2;

        for (; ; ) {

            // A header is read only when none is pending, so a resumed read continues inside the
            // current subsection.
            if (tableState.firstEntryNum == null || tableState.entryCount == null) {
                Obj obj;
                if ((obj = parser.getObj()) == Cmd.get("trailer")) {
                    // Only in-use entries are stored, so finding entry 0 that is not free means
                    // the table listed object 0 as in use, which is rejected.
                    Entry e = entries.get(new Integer(0));
                    if (e != null && !e.free) {
                        throw new InvalidPdfFileFormatException("invalid XRef table: unexpected first object");
                    }
                    return obj; // finished reading xref table
                }
                tableState.firstEntryNum = obj;
                tableState.entryCount = parser.getObj();
            }
            first = tableState.firstEntryNum;
            count = tableState.entryCount;

            if (first.getType() != Obj.INT || count.getType() != Obj.INT) {
                throw new InvalidPdfFileFormatException("invalid XRef table: wrong types in subsection header");
            }
            // Starts from the saved entry index, which is 0 for a fresh subsection.
            for (int i = tableState.entryNum; i < ((Int) count).value; ++i) {


                tableState.streamPos = stream.pos;
                tableState.entryNum = i;
                tableState.parserBuf1 = parser.buf1;
                tableState.parserBuf2 = parser.buf2;


                Obj offset = parser.getObj();
                Obj gen = parser.getObj();
                Obj type = parser.getObj();
                Entry entry = new Entry();
                if (type == Cmd.get("f")) {
                    entry.free = true;
                } else if (type == Cmd.get("n")) {
                    entry.uncompressed = true;
                }

                if (offset.getType() != Obj.INT
                        || gen.getType() != Obj.INT
                        || !(entry.free || entry.uncompressed)) {
                    throw new InvalidPdfFileFormatException("invalid entry in XRef subsection: " + first + ", " + count);
                }
                entry.offset = ((Int) offset).value;
                entry.gen = ((Int) gen).value;
                entry.num = i + ((Int) first).value;

                // Free entries and zero offsets are dropped. putIfAbsent keeps the entry from the
                // newer section read earlier.
                if (!entry.free && entry.offset != 0)
                    entries.putIfAbsent(new Integer(entry.num), entry);
            }

            // Resets the entry index and clears the header so the next pass reads a new subsection
            // header.
            tableState.entryNum = 0;
            tableState.streamPos = stream.pos;
            tableState.parserBuf1 = parser.buf1;
            tableState.parserBuf2 = parser.buf2;

            tableState.firstEntryNum = null;
            tableState.entryCount = null;

        }
    }

    /**
     * Sets up reading of an xref stream from its W, Index and Size keys, reads all entries, then
     * clears the state and returns the stream dictionary as this section's trailer.
     */
    public Dict processXRefStream(Stream stream) throws InvalidPdfFileFormatException {
        if (streamState == null) {
            Dict streamParameters = stream.dict;
            Array byteWidths = (Array) streamParameters.get("W");
            Array range = (Array) streamParameters.get("Index");
            // Without Index, the stream covers objects 0 through Size - 1 as a single range [0,
            // Size].
            if (range == null) {
                range = new Array(this);
                range.add(new Int(0));
                range.add((Int) streamParameters.get("Size"));
            }
            streamState = new StreamState(range, byteWidths, 0, stream.pos);
        }
        readXRefStream(stream);
        streamState = null;
        return stream.dict;
    }

    /**
     * Decodes fixed-width binary records: each has a type, an offset and a generation field whose
     * byte counts come from W. It consumes Index pairs (first, n) two at a time.
     */
    public void readXRefStream(Stream stream) throws InvalidPdfFileFormatException {
        StreamState state = streamState;
        stream.pos = state.streamPos;
        Array byteWidths = state.byteWidths;


        Int typeFieldWidth = (Int) byteWidths.get(0);
        Int offsetFieldWidth = (Int) byteWidths.get(1);
        Int generationFieldWidth = (Int) byteWidths.get(2);
        Array entryRanges = state.entryRanges;
        while (entryRanges.size() > 1) {
            Int first = (Int) entryRanges.get(0);
            Int n = (Int) entryRanges.get(1);
            if (first.getType() != Obj.INT ||
                    n.getType() != Obj.INT) {
                throw new InvalidPdfFileFormatException("invalid XRef range fields: " + first + ", " + n);
            }
            if (typeFieldWidth.getType() != Obj.INT ||
                    offsetFieldWidth.getType() != Obj.INT ||
                    generationFieldWidth.getType() != Obj.INT) {
                throw new InvalidPdfFileFormatException("invalid XRef entry fields length: " + first + ", " + n);
            }
            for (int i = state.entryNum; i < n.value; ++i) {
                state.entryNum = i;
                state.streamPos = stream.pos;
                int type = 0;
                int offset = 0;
                int generation = 0;
                int j;
                // Fields are big-endian. With W = [1 2 1], the bytes 01 00 0A 00 give type 1,
                // offset 10 and generation 0.
                for (j = 0; j < typeFieldWidth.value; ++j) {
                    type = (type << 8) | stream.getByte();
                }
                // A type field of width 0 defaults every record to type 1, an uncompressed object.
                if (typeFieldWidth.value == 0)
                    type = 1;
                for (j = 0; j < offsetFieldWidth.value; ++j) {
                    offset = (offset << 8) | stream.getByte();
                }
                for (j = 0; j < generationFieldWidth.value; ++j) {
                    generation = (generation << 8) | stream.getByte();

                }
                Entry entry = new Entry();
                entry.offset = offset;
                entry.gen = generation;
                switch (type) {
                    case 0:
                        entry.free = true;
                        break;
                    case 1:
                        entry.uncompressed = true;
                        break;
                    // Type 2 is a compressed object: offset carries the object stream's number and
                    // generation its index inside that stream, and neither flag is set.
                    case 2:
                        break;
                    default:
                        throw new InvalidPdfFileFormatException("invalid XRef entry type: " + type);
                }
                entry.num = i + first.value;

                // As in the table reader, free or zero-offset records are skipped and earlier
                // sections take precedence.
                if (!entry.free && entry.offset != 0)
                    entries.putIfAbsent(new Integer(entry.num), entry);
                }
            // end of the big loop

            state.entryNum = 0;
            state.streamPos = stream.pos;
            // Drops the pair just processed, so the while loop ends once fewer than two values
            // remain.
            entryRanges.remove(0);
            entryRanges.remove(0);


        }
    }

    /**
     * Collects bytes from offset up to the first of the three stop bytes. It stops early once the
     * token already ends with " obj" and either 0x3C arrives after two spaces or a third space
     * arrives, so an object header is split from inline content on the same line.
     */
    private String readToken(byte[] data, int offset) {
        String token = "";
        int spacecount = 0;
        for (byte ch = data[offset]; ch != 0x0D && ch != 0x0A && ch != 0x25; ch = data[offset]) {
            offset++;
            if (offset >= data.length
                    || (ch == 0x3C
                    && ((spacecount == 2)) && token.endsWith(" obj"))
                    || (ch == 0x20
                    && ++spacecount == 3 && token.endsWith(" obj")))
                break;
            token += (char) ch;
        }
        return token;
    }

    /**
     * Returns how many bytes lie between offset and the first full match of what, or up to the end
     * of data if there is no match. For example, data "abXYZ", offset 0 and what "XYZ" give 2.
     */
    private int skipUntil(byte[] data, int offset, byte[] what) {
        int length = what.length,
                dataLength = data.length;
        int skipped = 0;
        while (offset < dataLength) {
            int i = 0;
            for (; i < length && offset + i < dataLength &&
                    data[offset + i] == what[i]; i++) ;
            if (i >= length) break;
            offset++;
            skipped++;
        }
        return skipped;
    }

    /**
     * Recovery scan over the whole buffer. It records every "num gen obj" header as an
     * uncompressed entry, remembers the position of each trailer after an xref keyword, and notes
     * objects that look like xref streams. It then replays those streams through readXRef and
     * returns the first trailer dictionary that has an ID.
     */
    private Dict indexObjects() throws Exception {
        final byte[] TRAILER = {0x74, 0x72, 0x61, 0x69, 0x6c, 0x65, 0x72};
        final byte[] STARTXREF = {0x73, 0x74, 0x61, 0x72, 0x74, 0x78, 0x72, 0x65, 0x66};
        final byte[] ENDOBJ = {0x65, 0x6E, 0x64, 0x6F, 0x62, 0x6A};
        final byte[] XREF = {0x2f, 0x58, 0x52, 0x65, 0x66};


        int position,
                length;

        stream.pos = 0;
        byte[] buffer = stream.getBytes();

        // Scanning begins at stream.start, while the recorded offsets stay positions in the full
        // buffer returned by getBytes.
        position = stream.start;
        length = buffer.length;
        java.util.Vector trailers = new java.util.Vector();
        while (position < length) {
            byte ch = buffer[position];
            // Separator bytes are skipped one at a time, and a comment runs to the next line-break
            // byte or the end of the buffer.
            if (ch == 0x20 || ch == 0x09 || ch == 0x0D || ch == 0x0A) {
                position++;
                continue;
            } else if (ch == 0x25) {
                do {
                    if (++position >= length) break;
                    ch = buffer[position];
                } while (ch != 0x0D && ch != 0x0A);
                continue;
            }
            String token = readToken(buffer, position);

            // After an xref keyword, the position of the TRAILER marker is saved for later
            // parsing, and scanning jumps past the table body to the STARTXREF marker.
            if ("xref".equals(token)) {
                position += skipUntil(buffer, position, TRAILER);
                trailers.add(new Integer(position));
                position += skipUntil(buffer, position, STARTXREF);
                continue;
            } else {
                java.util.StringTokenizer st = new java.util.StringTokenizer(token, " ");
                int ct = st.countTokens();
                // Only a three-word token whose first word is a number is treated as an object
                // header; a non-numeric word falls through the NumberFormatException to a plain
                // token skip.
                if (ct == 3) {
                    String s1 = st.nextToken(),
                            s2 = st.nextToken(),
                            s3 = st.nextToken();
                    try {
                        int num = Integer.parseInt(s1);
                        if ("obj".equals(s3)) {
                            Entry e = new Entry();
                            e.offset = position;
                            e.num = num;
                            e.gen = Integer.parseInt(s2);
                            e.uncompressed = true;
                            // Uses put rather than putIfAbsent, so when an object number occurs
                            // twice the later definition in the file wins.
                            entries.put(new Integer(num), e);
                        }
                        // The object's extent is up to the ENDOBJ marker, plus 7 for the marker's
                        // 6 bytes and one more, capped at the buffer end. For example, a marker 40
                        // bytes ahead gives 47.
                        int contentLength = Math.min(skipUntil(buffer, position,  ENDOBJ) + 7, length - position);
                        byte[] content = new byte[contentLength];
                        System.arraycopy(buffer, position, content, 0, contentLength);
                        int xrefTagOffset = skipUntil(content, 0, XREF);
                        // Treated as an xref stream only when the 5-byte XREF marker occurs inside
                        // the object and the byte after it is below 0x40, so a longer name sharing
                        // those bytes is not counted.
                        if (xrefTagOffset + 5 < contentLength) {
                            if (content[xrefTagOffset + 5] < 0x40) {
                                xrefStms.add(new Int(position));
                                xrefstms.put(new Int(position), Boolean.TRUE);
                            }

                        }
                        // Skips the whole object body, so headers inside it are not indexed.
                        position += contentLength;
                        continue;
                    } catch (NumberFormatException e) {
                        // just'a token
                    }
                }
                // Any other token is skipped together with one following byte.
                position += token.length() + 1;
            }
        }

        // Each stream is read on its own queue in recovery mode, so a bad one yields null instead
        // of aborting the scan. putIfAbsent means the entries already found directly by the scan
        // are not replaced.
        int xrefStmCount = xrefStms.size();
        for (int i = 0; i < xrefStmCount; i++) {
            startXRefQueue.clear();
            startXRefQueue.add(xrefStms.get(i));
            readXRef(true);
        }

        Dict dict = null;
        int trailerCount = trailers.size();
        // Each saved position is parsed as the trailer keyword followed by a dictionary.
        for (int i = 0; i < trailerCount; i++) {
            stream.pos = ((Integer) trailers.get(i)).intValue();
            Parser parser = new Parser(new Lexer(stream), true, this);
            Obj obj = parser.getObj();
            if (obj == Cmd.get("trailer")) {
                obj = parser.getObj();
                if (obj.getType() == Obj.DICT) {
                    dict = (Dict) obj;
                    if (dict.has("ID")) {
                        return dict;
                    }
                }
            }

        }
        // fall back to the last trailer found, even without an ID
        if (dict != null) return dict;
        throw new InvalidPdfFileFormatException("invalid PDF structure");
    }

    /**
     * Walks startXRefQueue by index while it grows, reading a classic table when the keyword xref
     * is found and an xref stream when an integer starts an object header. Newly found Prev and
     * XRefStm offsets are appended. Any failure returns null in recovery mode and otherwise
     * becomes an IOException, which parse answers by retrying in recovery mode.
     */
    public Dict readXRef(boolean recoveryMode) throws Exception {
        try {
            for (int i = 0; i < startXRefQueue.size(); ++i) {
                Int startXRef = (Int) startXRefQueue.get(i);
                stream.pos = startXRef.value;

                Parser parser = new Parser(new Lexer(stream), true, this);
                Obj obj = parser.getObj();
                Dict dict = null;
                // parse an old-style xref table
                if (obj == Cmd.get("xref")) {
                    dict = processXRefTable(parser);
                    if (topDict == null) {
                        topDict = dict;
                    }
                    // A hybrid file's XRefStm offset is queued once, tracked in xrefstms.
                    obj = dict.get("XRefStm");
                    if (obj != null && obj.getType() == Obj.INT) {
                        Int pos = (Int) obj;
                        if (!xrefstms.containsKey(pos)) {
                            xrefstms.put(pos, Boolean.TRUE);
                            startXRefQueue.add(pos);
                        }
                    }

                } else if (obj.getType() == Obj.INT) {
                    // parse an XRef stream
                    if (parser.getObj().getType() != Obj.INT ||
                            parser.getObj() != Cmd.get("obj") ||
                            (obj = parser.getObj()).getType() != Obj.STREAM) {
                        throw new InvalidPdfFileFormatException("corrupted XRef stream");
                    }
                    // Reached only after the "num gen obj" header and a stream body were parsed;
                    // its dictionary serves as this section's trailer.
                    dict = processXRefStream(((StreamObject) obj).stream);
                    if (topDict == null) {
                        topDict = dict;
                    }
                    if (dict == null) {
                        throw new InvalidPdfFileFormatException("failed to read XRef stream");
                    }
                }
                if (dict != null) {
                    // Prev points to the older section; isQueued keeps a loop of Prev links from
                    // being walked forever.
                    obj = dict.get("Prev");
                    if (obj != null && obj.getType() == Obj.INT) {
                        if (!isQueued(((Int) obj).value)) {
                            startXRefQueue.add(obj);
                        }
                    } else if (obj != null && obj.getType() == Obj.REF) {
                        // tolerate "/Prev NNN 0 R" instead of "/Prev NNN"
                        int prev = ((Ref) obj).refid.num;
                        if (!isQueued(prev)) {
                            startXRefQueue.add(new Int(prev));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Util.info("(error while reading XRef): " + e);

            if (recoveryMode) {
                return null;
            }
            throw new IOException("xref parsing failed");
        }
        return topDict;
    }

    /**
     * Linear search of the queue for an Int with the given value.
     */
    private boolean isQueued(int pos) {
        for (int i = 0; i < startXRefQueue.size(); ++i) {
            if (((Int) startXRefQueue.get(i)).value == pos) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts only the stored entries, which excludes free ones, so it can be smaller than the
     * highest object number.
     */
    public int getEntryCount() {
        return entries.size();
    }

    /**
     * Builds a Ref from the entry's own number and generation, or returns null when the number is
     * unknown.
     */
    public Ref getRef(int i) {
        Entry e = entries.get(new Integer(i));
        if (e == null)
            return null;
        return new Ref(getId(e.num, e.gen), this);
    }

    /**
     * Returns only entries that can be loaded: null for unknown numbers, free entries and zero
     * offsets.
     */
    private Entry getEntry(int i) {
        Entry e = entries.get(new Integer(i));
        if (e == null) {
            return null;
        }

        if (e.free || e.offset == 0) {
            return null;
        }
        return e;
    }


    /**
     * Non-references and null pass through unchanged; references are loaded through fetch.
     */
    public Obj fetchIfRef(Obj obj) throws InvalidPdfFileFormatException {
        if (obj == null) {
            return null;
        }
        if (obj.getType() != Obj.REF) {
            return obj;
        }
        return fetch((Ref) obj);
    }

    /**
     * An Id belonging to another index is resolved by that index, so objects are read from the
     * file they came from.
     */
    public Obj fetch(Id r, boolean suppressEncryption) throws InvalidPdfFileFormatException {
        if (r.xref != this) {
            return r.xref.fetch(r.num, r.gen, suppressEncryption);
        }
        return fetch(r.num, r.gen, suppressEncryption);
    }

    public Obj fetch(Ref r) throws InvalidPdfFileFormatException {
        return fetch(r.refid.num, r.refid.gen, false);
    }

    private Obj fetch(Entry e) throws InvalidPdfFileFormatException {
        return fetch(e.num, e.gen, false);
    }

    /**
     * Main loader. A cached object is returned with its id refreshed. Otherwise, an uncompressed
     * entry is parsed at its offset after checking the "num gen obj" header, and a compressed
     * entry is taken from its object stream. Only PdfObject results are cached.
     */
    public Obj fetch(int num, int gen, boolean suppressEncryption) throws InvalidPdfFileFormatException {
        Integer n = new Integer(num);
        Obj oo;
        if ( (oo = cache.get(n)) instanceof PdfObject) {
            PdfObject po = (PdfObject)oo;
            if (po != null) {
                if ( po instanceof PdfObject )
                    po.id = getId(num, gen);
                return po;
            }
        } else if (oo instanceof Obj) {
                return new DictObject(this);
        }

        // An unknown or unusable entry yields null, and any stale cache slot is removed.
        Entry e = getEntry(num);
        if (e == null) {
            cache.remove(n);
            return null;
        }
        if (e.uncompressed) {
            // The requested generation must match the entry's for uncompressed objects.
            if (e.gen != gen) {
                throw new InvalidPdfFileFormatException("inconsistent generation in XRef (" + num + " " + e.gen + ")");
            }
            // Parsing starts at the entry's byte offset in the file's stream.
            Stream sub = stream.makeSubStream(e.offset, -1, null);
            Parser parser = new Parser(new Lexer(sub), true, this);
            Obj obj1 = parser.getObj();
            Obj obj2 = parser.getObj();
            Obj obj3 = parser.getObj();
            if (obj1.getType() != Obj.INT
                    || num != ((Int) obj1).value
                    || obj2.getType() != Obj.INT
                    || ((Int) obj2).value != gen
                    || obj3.getType() != Obj.CMD) {
                throw new InvalidPdfFileFormatException("corrupted XRef entry" + " (" + num + " " + e.gen + ") -> (" + obj1.toString() + " " + obj2.toString() + " " + obj3.toString() + ")");
            }
            // A header keyword glued to digits is accepted as an integer value, so "obj5" returns
            // Int 5 instead of the object body.
            if (obj3 != Cmd.get("obj")) {
                if (((Cmd) obj3).cmd.indexOf("obj") == 0) {
                    try {
                        return new Int(Integer.parseInt(((Cmd) obj3).cmd.substring(3), 10));
                    } catch (NumberFormatException nfe) {
                    }
                }
                throw new InvalidPdfFileFormatException("bad XRef entry (" + num + " " + e.gen + ") -> (" + obj1.toString() + " " + obj2.toString() + " " + obj3.toString() + ")");
            }
            Obj result = null;
            // Decrypts with a transform derived from num and gen. If that throws, the object is
            // read again with suppressEncryption true, so the retry cannot recurse further.
            if (encrypt != null && !suppressEncryption) {
                try {
                    result = parser.getObj(encrypt.createCipherTransform(num, gen));
                } catch (Exception ex) {
                    ex.printStackTrace(); // retry the read without decryption
                    result = fetch(num, gen, true);
                }
            } else {
                result = parser.getObj();
            }
            // Stamps id and owning index on the object so later references and writes resolve back
            // here.
            if (result instanceof PdfObject) {
                ((PdfObject)result).id = getId(num, gen);
                ((PdfObject)result).xref = this;
                cache.put(n, (PdfObject)result);
            }
            return result;
        }
        // Compressed case: e.offset is the object stream's number, fetched at generation 0; First
        // and N must both be integers.
        int tableOffset = e.offset;
        StreamObject streamObj = (StreamObject) fetch(new Ref(getId(tableOffset, 0), this));
        if (streamObj.getType() != Obj.STREAM) {
            throw new InvalidPdfFileFormatException("bad ObjStm stream (" + num + " " + gen + ")");
        }
        PdfObject first = streamObj.get("First");
        PdfObject countObj = streamObj.get("N");
        if (first.getType() != Obj.INT || countObj.getType() != Obj.INT) {
            throw new InvalidPdfFileFormatException("invalid first and n parameters for ObjStm stream");
        }
        int count = ((Int) countObj).value;
        Parser parser = new Parser(new Lexer(streamObj.stream), false, this);
        parser.allowStreams = true;
        java.util.Vector<PdfObject> objects = new java.util.Vector();
        java.util.Vector nums = new java.util.Vector();
        int i = 0;
        // The header holds N pairs of object number and offset. The numbers are kept, while the
        // offsets are only type-checked, because the objects are then parsed in sequence.
        for (i = 0; i < count; ++i) {
            Obj o = parser.getObj();
            if (o.getType() != Obj.INT) {
                throw new InvalidPdfFileFormatException("invalid object number in the ObjStm stream: " + o.toString());
            }

            nums.add((Int) o);
            Obj offset = parser.getObj();
            if (offset.getType() != Obj.INT) {
                throw new InvalidPdfFileFormatException("invalid object offset in the ObjStm stream: " + offset.toString());
            }
        }
        for (i = 0; i < count; ++i) {
            PdfObject obj = (PdfObject) parser.getObj();
            objects.add(obj);
            Int nz = (Int) nums.get(i);
            Entry entry = entries.get(new Integer(nz.value));
            // While the stream is unpacked, every member whose entry points to this stream at the
            // same index is cached, so later fetches of its siblings skip reparsing.
            if (entry != null && entry.offset == tableOffset && entry.gen == i) {
                cache.put(new Integer(nz.value), objects.get(i));
            }
        }
        // e.gen is this object's index in the stream and must lie within 0 to N - 1.
        if (e.gen < 0 || e.gen >= objects.size()) {
            throw new InvalidPdfFileFormatException("bad XRef entry for compressed object");
        }
        PdfObject result = objects.get(e.gen);
        if (result == null) {
            throw new InvalidPdfFileFormatException("bad XRef entry for compressed object");
        }
        if (result instanceof PdfObject) {
            result.id = getId(num, gen);
            result.xref = this;
        }
        return result;
    }

    /**
     * Registers a new object: assigns the next descending number with generation 0, marks the Id
     * in use, caches the object and returns its number, or -1 for null.
     */
    public final int add(PdfObject o) {
        if (o == null) return -1;
        o.id = getId(--newObjectCounter, 0);
        o.id.inUse = true;

        cache.put(new Integer(newObjectCounter), o);
        return o.id.num;
    }


    /**
     * Returns the hex form of the MD5 digest of id. An empty or null id is replaced by a string
     * built from free memory and the current time. Returns null when MD5 is unavailable.
     */
    public static String generateID(String id) {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            return null;
        }

        if (id == null || id.length() == 0) {
            long timestamp = System.currentTimeMillis();
            long random = Runtime.getRuntime().freeMemory();
            id = "" + random + "320202" + timestamp;
        }

        byte[] hash = md5.digest(id.getBytes());
        return Util.toHexString(hash);
    }


    /**
     * Removes watermark objects that are not referenced from the cache through the iterator, which
     * permits removal during the walk, and calls updateResources on every watermark object
     * visited.
     */
    public void updateWatermarks() {
        Iterator ii = cache.keySet().iterator();
        while (ii.hasNext()) {
            Integer key = (Integer) ii.next();
            PdfObject o = cache.get(key);
            if (o instanceof WatermarkObject) {
                if (!((WatermarkObject)o).referenced) {
                    ii.remove();
                }
                ((WatermarkObject)o).updateResources();
            }
        }
    }

    /**
     * Lists entries sorted by object number through a TreeMap: " n" marks uncompressed entries, "
     * c" all others, and " f" is appended for free ones.
     */
    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        res.append("xref\n");
        Map map = new TreeMap(entries);
        Iterator ii = map.entrySet().iterator();
        while (ii.hasNext()) {
            Map.Entry k = (Map.Entry) ii.next();
            Entry v = (Entry) k.getValue();
            res.append(v.num).append(' ')
                    .append(v.gen).append(' ')
                    .append(v.offset)
                    .append(v.uncompressed ? " n" : " c")
                    .append(v.free ? " f" : "")
                    .append('\n');
        }
        res.append("\n");
        return res.toString();
    }

    /**
     * Prints the same listing as toString and also fetches each non-free entry, printing the
     * stream flag and, for decoded streams, their contents; fetch failures propagate.
     */
    public void dump() throws Exception {
        System.out.println("xref");
        System.out.println("size: " + entries.size());
        Map map = new TreeMap(entries);
        java.util.Iterator ii = map.entrySet().iterator();
        while (ii.hasNext()) {
            Map.Entry k = (Map.Entry) ii.next();
            Entry v = (Entry) k.getValue();
            StringBuilder res = new StringBuilder();
            res.append(v.num).append(' ')
                    .append(v.gen).append(' ')
                    .append(v.offset)
                    .append(v.uncompressed ? " n" : " c")
                    .append(v.free ? " f" : "");
            System.out.println(res);
            if (!v.free) {
                Obj o = fetch(v);
                if (o.getType() == Obj.STREAM) {
                    System.out.println("STREAM decoded: " + ((StreamObject) o).stream.decoded);
                    if (((StreamObject) o).stream.decoded) {
                        System.out.println(o.toString());
                    }
                }
            }
        }
    }

}

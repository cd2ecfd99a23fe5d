/*
 * Turns a character stream of HTML into a sequence of callbacks on a DocBuilder: tag starts and
 * ends, attributes, text, style sheets, comments and raw "custom tag" sections. The public
 * readDocument opens the input with setReader and binds the builder, then the private readDocument
 * drops a leading byte order mark and runs a loop that switches between text, inside-a-tag and
 * after-style states. Every character comes through read(), which keeps line counts and, when a
 * reader runs dry, falls back to the reader it replaced. setReader can push extra readers
 * mid-parse, which is how dynamic data text gets parsed in place. Lookahead relies on mark/reset
 * pairs on the current reader. The readX helpers share the scratch builders, so each one copies
 * its result out before returning.
 */
package com.melvatro.html.parser;

import com.melvatro.CustomTag;
import com.melvatro.html.doc.DocBuilder;
import com.melvatro.html.parser.tokens.Tag;
import com.melvatro.util.Commons;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

/**
 * All parse state lives in instance fields: the reader stack, the line counters, the scratch
 * builders and the flags below. Each parse also binds the parser to its DocBuilder through
 * setParser.
 */
public class HtmlParser
{
    public final static String FILE_ENCODING = "file.encoding";
    public static final String ENCODING_CHANGE = "ENCODING_CHANGE: ";
    public static final String IN_BODY_STYLE = "IN_BODY_STYLE: ";


    public static final String CHARSET_PREFIX = "charset=";

    private final static Character sngl = new Character('\'');
    private final static Character dubl = new Character('\"');

    /**
     * Builder that receives every parse event; set by the public readDocument before any callback
     * is made.
     */
    private DocBuilder doc;
    private boolean ignoreCharsetDirective;

    /**
     * Becomes true at the first text chunk that is not blank. Until then, page header, footer,
     * background and watermark elements are captured raw instead of being parsed as tags.
     */
    public boolean bodyStarted;
    /**
     * Set when "<![CDATA[" is read; while it is set, text chunks are checked for "]]>", which is
     * removed and clears the flag.
     */
    public boolean inCDATA;

    /**
     * Charset used for the most recent reader opened by setReader, either given by the caller or
     * sniffed from the first bytes.
     */
    String encoding;
    /**
     * Reader that every read, mark and reset works on; it is replaced whenever setReader pushes a
     * new source or read() pops back to an older one.
     */
    Reader reader;
    /**
     * Readers put on hold by setReader, restored in LIFO order by read() as each newer reader
     * reaches end of input.
     */
    Stack<Reader> readers = new Stack<Reader>();
    /**
     * Tags that caused a reader switch; read() pops one and reports it to doc.repeatTagOut each
     * time it returns to an older reader.
     */
    Stack<Tag> readerChangers = new Stack<Tag>();

    /**
     * Scratch buffer shared by readName, readWord, readContent, readComment, readSection,
     * readStyle and skipToEndTag; each clears it on entry, so none of them can call another of
     * that group while still building.
     */
    private StringBuilder sb1 = new StringBuilder();
    /**
     * Kept apart from sb1 so that readQuoted can collect an attribute value while readAttributes
     * still holds the name it read into sb1.
     */
    private StringBuilder sb2 = new StringBuilder();
    /**
     * Used only by readEscape, which is called from readContent and readQuoted while they are
     * still filling sb1 or sb2.
     */
    private StringBuilder sb3 = new StringBuilder();

    /**
     * Current line number, plus the copy taken at the last mark() so that reset() can undo lines
     * counted during lookahead.
     */
    int lineCount, savedLineCount;
    /**
     * True right after a carriage return, so that a following line feed is not counted as a second
     * line break.
     */
    boolean afterCR, savedAfterCR;

    /**
     * Created on the first reportError call; stays null when the parse reports nothing.
     */
    Vector errors;

    Stack quotes = new Stack();

    String defaultNamespace;
    Hashtable namespaces = new Hashtable();

    // byte order marks; if none is present the encoding is guessed from the first bytes
    private static byte[] utf8_mark = new byte[]{(byte) 0xef, (byte) 0xbb, (byte) 0xbf};
    private static byte[] utf16be_mark = new byte[]{(byte) 0xfe, (byte) 0xff};
    private static byte[] utf16le_mark = new byte[]{(byte) 0xff, (byte) 0xfe};

    private int debug = 0;

    public void setDebugLevel(int level) {
       debug = level;
    }


    /**
     * How many readers are suspended underneath the current one; 0 while only the original input
     * is being read.
     */
    public int readersNum()
    {
        return readers.size();
    }

    /**
     * Scans a stream of characters, feeding its callbacks
     */
    public void readDocument(DocBuilder docHandler, InputStream in, String enc, boolean ignoreCharsetDirective, Properties dynamicParams) throws IOException
    {
        // The input is opened before the builder is bound, so the encoding is already chosen when
        // setParser runs.
        this.setReader(in, enc, null);
        this.doc = docHandler;
        this.doc.setParser(this);
        this.doc.ignoreCharsetDirective = ignoreCharsetDirective;
        // The builder's debug level replaces any value set earlier through setDebugLevel.
        this.debug = docHandler.debug;
        this.ignoreCharsetDirective = ignoreCharsetDirective;
        this.readDocument(docHandler, dynamicParams);
    }
    /**
     * Scans a stream of characters, feeding its callbacks
     */
    private void readDocument(DocBuilder doc, Map dynamicParams) throws IOException
    {
        // Leaves room to rewind over the first characters once they have been checked for a byte
        // order mark.
        mark(4);
        int bomLength = 0;
        int[] bytes = new int[4];
        // read() gives a decoded char, not a byte: the low 8 bits go into bytes[0] and the high
        // bits into bytes[1]. A second char is read into bytes[2] and bytes[3] only when the first
        // had a non-zero high byte.
        bytes[0] = read();
        if (bytes[0] > 0) {
            bytes[1] = bytes[0] >> 8;
            bytes[0] &= 0xff;
        }
        if (bytes[1] > 0) {
            bytes[2] = read();
        }
        if (bytes[2] > 0) {
            bytes[3] = bytes[2] >> 8;
            bytes[2] &= 0xff;
        }

        // With the UTF8 reader a UTF-8 BOM decodes to U+FEFF, which splits into bytes[0]=0xff,
        // bytes[1]=0xfe and so matches the FF FE test below, giving bomLength 1.
        if ((0xff & bytes[0]) == 0xfe && (0xff & bytes[1]) == 0xff) {
            bomLength = 1;
        }
        if ((0xff & bytes[0]) == 0xff && (0xff & bytes[1]) == 0xfe) {
            bomLength = 1;
        }
        if ((0xff & bytes[0]) == 0xef && (0xff & bytes[1]) == 0xbb && (0xff & bytes[2]) == 0xbf) {
            bomLength = 2;
        }

        if ((0xff & bytes[0]) == 0x00 && (0xff & bytes[1]) == 0x00 && (0xff & bytes[2]) == 0xfe && (0xff & bytes[3]) == 0xff) {
            bomLength = 2;
        }
        if ((0xff & bytes[0]) == 0xff && (0xff & bytes[1]) == 0xfe && (0xff & bytes[2]) == 0x00 && (0xff & bytes[3]) == 0x00) {
            bomLength = 2;
        }

        // After the rewind the stream stands on the first character again and skip drops bomLength
        // characters; when the first read hit end of input (a negative slot), there is no rewind.
        if (bytes[0] >= 0 && bytes[1] >= 0 && bytes[2] >= 0 && bytes[3] >= 0) reset();
        skip(bomLength);

        this.doc = doc;

        // inTag is true between a start or end tag name and its closing '>'; inStyle is true after
        // a "<style>" open tag until its body has been handed to addStyle.
        boolean inTag = false;
        boolean inStyle = false;
        boolean inSection = false;


        while (true) {
            int ch = -1;
            try {
                // Once the last reader has been closed at end of input, the reset inside peekChar
                // works on a closed BufferedReader and throws; catching it leaves ch at -1 and the
                // end-of-input handling below runs.
                ch = peekChar();
            } catch (Exception e) {
               String est = e.getMessage();
               // Errors carrying the IN_BODY_STYLE prefix must stop the whole parse, so they are
               // rethrown and not treated as end of input.
               if (est != null && est.startsWith(HtmlParser.IN_BODY_STYLE)) {
                  throw e;              // outta here!
               }
            }
            if (ch < 0) {
                // At end of input with a table of contents pending (toc and tocCode both set), a
                // closing body tag is sent to the builder and the loop checks for input again.
                if (doc.toc !=null && doc.tocCode !=null) {
                    doc.tagIn(HtmlConstants.BODY.toString(), true);
                    doc.tagOut();
                    continue;
                }
                // endOfStream decides whether the document is complete; when it returns false, the
                // stream is checked once more and the loop ends anyway if nothing is there.
                if (doc.endOfStream()) {
                    doc.endOfDoc();
                    break;
                }
                ch = peekChar();
                if (ch < 0) break;
            }

            // Inside a tag, each pass takes one step: a self-closing "/>", the closing '>', a
            // stray '<' that ends an unclosed tag, or another attribute run.
            if (inTag) {
                mark(1);
                switch (ch) {
                    // Both characters are consumed; only "/>" counts as self-closing, which closes
                    // the open tag and then emits its matching end tag at once.
                    case '/':
                        read();
                        ch = read();
                        if (ch == '>') {
                            String tagName = doc.tagIn;
                            doc.tagOut();
                            doc.tagIn(tagName, true);
                            doc.tagOut();
                            inTag = false;
                        }
                        break;
                    // No break here, so after '>' is consumed the tag is finished exactly as when
                    // a '<' shows up inside it; in that case the '<' stays unread and starts the
                    // next tag.
                    case '>':
                        read();
                    case '<':
                        String tagName = doc.tagIn;
                        // Before body text starts, these page decoration elements are not parsed
                        // as tags. Their whole text, rebuilt start tag included, goes to
                        // injectHtml, and the attributes are cleared so they are not applied to
                        // any other tag.
                        if (!bodyStarted &&
                                ("melvatro:page.header".equals(tagName) || "melvatro:page.footer".equals(tagName)
                                        || "melvatro:page.background".equals(tagName) || "melvatro:watermark".equals(tagName) ||
                                        "melvatro-page-header".equals(tagName) || "melvatro-page-footer".equals(tagName)
                                        || "melvatro-page-background".equals(tagName) || "melvatro-watermark".equals(tagName))) {
                            String skipped = "<" + tagName + (doc.attributes == null ? "" : doc.attributes.toString()) + ">" + skipToEndTag(tagName);
                            doc.attributes = null;
                            doc.injectHtml(skipped);
                        } else {
                            doc.tagOut();
                            // The builder flags tags that take no content, such as void elements;
                            // for those, a matching end tag is emitted right after the start tag.
                            if (doc.isLastTagEmpty()) {
                                doc.tagIn(tagName, true);
                                doc.tagOut();
                            }
                            if (doc.isLastTagToc() && !doc.tocParsing) {
                                doc.tagIn(HtmlConstants.TOC.toString(), true);
                                doc.tagOut();
                            }
                        }
                        inTag = false;
                        break;
                    default:
                        // readAttributes returns false when it meets "<!--" inside the tag; the
                        // tag is then closed at that point and the comment is left for the text
                        // state.
                        boolean success = readAttributes();
                        if (!success) {
                            doc.tagOut();
                            inTag = false;
                        }
                        break;
                }
            } else {
                boolean reread = true;
                // readStyle stops after consuming the '<' of "</style", so ch is set to '<' and
                // reread is cleared to keep that '<' from being consumed twice.
                if (inStyle) {
                    doc.addStyle(readStyle());
                    inStyle = false;
                    reread = false;
                    ch = '<';
                } else if (inSection) {
                    doc.addCustomTag(doc.tagIn, readSection(doc.tagIn, doc.attributes != null ? doc.attributes.toString() : null));
                    inSection = false;
                    reread = false;
                    ch = '<';
                }

                if (ch == '<') {
                    // Consumes the '<' that was only peeked; the character after it picks the kind
                    // of markup.
                    if (reread) read();
                    ch = -1;
                    try {
                        ch = peekChar();
                    } catch (Exception e) {
                    }
                    if (ch < 0) {
                        if (doc.endOfStream()) {
                            doc.endOfDoc();
                            break;
                        }
                        ch = peekChar();
                        if (ch < 0) break;
                    }
                    // Processing instructions and server-side blocks are dropped whole, quotes
                    // respected, by skipToTagEnd.
                    if (ch == '?' || ch == '%') { // ?xml, %script, etc
                        read();
                        skipToTagEnd();
                        continue;
                    }
                    if (ch == '!') {
                        read();
                        mark(2);
                        int c1 = read();
                        // "<![CDATA[" only sets inCDATA, so the section's text flows through the
                        // normal text path; any other "<![" construct is skipped up to its '>'.
                        if (c1 == '[') { // CDATA?
                            if (read() == 'C' &&
                                    read() == 'D' &&
                                    read() == 'A' &&
                                    read() == 'T' &&
                                    read() == 'A' &&
                                    read() == '[') {
                                inCDATA = true;
                            } else {
                                skipToTagEnd();
                            }
                        } else if (c1 == '-' &&    // comment
                                read() == '-') {
                            // The text handed over is what lies between "<!--" and "-->", or null
                            // when input ends at once.
                            doc.addCustomTag("comment", readComment());
                        } else {
                            // Anything else after "<!", such as a doctype, is dropped up to its
                            // closing '>'.
                            skipToTagEnd();
                        }
                        continue;
                    }
                    boolean endTag = false;
                    if (ch == '/') {
                        read();
                        endTag = true;
                    }
                    // readName(true) returns null when no letter follows '<' and prefixes the name
                    // with (char)0 when it stopped on an unexpected control character.
                    String tagName = readName(true);
                    // A '<' with no tag name after it, as in "a < b", is passed on as literal
                    // text.
                    if (tagName == null) {
                        doc.addContent("<" + (endTag ? "/" : ""));
                        inTag = false;
                        continue;
                    }
                    if (tagName.length() == 0) {
                        skipToTagEnd();
                        inTag = false;
                        continue;
                    }
                    // A name registered in doc.customTags (keys are lower case) is captured as raw
                    // markup with its attributes. "script" ends at its first end tag, other custom
                    // tags count nested tags of the same name.
                    if (!endTag && doc.customTags.get(tagName.toLowerCase()) != null) {
                        tagName = tagName.toLowerCase();
                        readAttributes();
                        if ("script".equalsIgnoreCase(tagName)) {
                            doc.addCustomTag(tagName, readSectionSimple(tagName, doc.attributes != null ? doc.attributes.toString() : null));
                        } else {
                            doc.addCustomTag(tagName, readSection(tagName, doc.attributes != null ? doc.attributes.toString() : null));
                        }
                        inTag = false;
                        continue;
                    } else if ("style".equalsIgnoreCase(tagName)) {
                        // Only the open tag sets inStyle; "</style>" goes on as a normal end tag.
                        inStyle = !endTag;
                    } else if (!endTag && "xmp".equalsIgnoreCase(tagName)) {
                        tagName = tagName.toLowerCase();
                        readAttributes();
                        inTag = true;
                        doc.tagIn(tagName, false);
                        doc.tagOut();
                        String content = readSection(tagName, doc.attributes != null ? doc.attributes.toString() : null);
                        // readSection returns "<xmp attrs>...</xmp>", so the text between the
                        // first '>' and the last "</" is the element body, passed on as plain text
                        // between an empty start and end tag.
                        int i1 = content.indexOf('>');
                        int i2 = content.lastIndexOf("</");
                        if (i1 >= 0 && i2 > 0) {
                            doc.addContent(content.substring(i1 + 1, i2));
                        }
                        doc.tagIn(tagName, true);
                        doc.tagOut();
                        inTag = false;
                        continue;
                    } else if (tagName.charAt(0) == (char) 0) {
                        doc.addContent("<" + (endTag ? "/" : "") + tagName.substring(1));
                        inTag = false;
                        continue;
                    }
                    // Interning after lowercasing gives each distinct tag name a single shared
                    // String instance.
                    tagName = tagName.toLowerCase().intern();
                    inTag = true;
                    doc.tagIn(tagName, endTag);
                } else {
                    String content = readContent();
                    // null means no text before the next '<' (or the end of input); the next pass
                    // handles it.
                    if (content == null) continue;
                    if (inCDATA) {
                        if (content.indexOf("]]>") >= 0) {
                            content = content.replaceAll("\\]\\]\\>", "");
                            inCDATA = false;
                        }
                    }
                    // bodyStarted must flip before the text is passed on, since it ends the raw
                    // capture of page header and footer elements.
                    if (!bodyStarted && content.trim().length() > 0) {
                        bodyStarted = true;
                    }
                    doc.addContent(content);
                }
            }
        }
    }

    /**
     * Reads raw characters until "</tagName>" has been seen, comparing each lower-cased character
     * with the pattern. A mismatch restarts the match without re-testing the current character.
     * Everything read, end tag included, is returned, and input that ends first returns whatever
     * was read.
     */
    private String skipToEndTag(String tagName) throws IOException
    {
        byte[] pattern = ("</" + tagName + ">").getBytes();
        int i = 0;
        sb1.setLength(0);
        while (i < pattern.length) {
            int ch = read();
            if (ch < 0) break;
            sb1.append((char) ch);
            if (Character.toLowerCase(ch) == pattern[i]) {
                i++;
            } else {
                i = 0;
            }
        }
        return sb1.toString();
    }

    /**
     * Reads name[=value] pairs until '>', '/' or end of input, leaving that character unread for
     * the tag state. Returns false only when "<!--" is met; an early end of input records
     * UNEXPECTED_EOF and still returns true.
     */
    private boolean readAttributes() throws IOException
    {
        int ch;
        while (true) {
            ch = skipWhitespace();
            // Attribute names may begin with a letter, '_', ':' or any char from 192 up; other
            // characters begin a run that readWord reads and discards.
            if ((ch >= 'a' && ch <= 'z') ||
                    (ch >= 'A' && ch <= 'Z') ||
                    ch == '_' || ch == ':' || ch >= 192) {
                // Names are lower-cased and interned like tag names. An attribute with no '=' or
                // no readable value is still sent, with a null value.
                String name = readName(false).toLowerCase().intern();
                ch = skipWhitespace();
                if (ch != '=') {
                    doc.addAttribute(name, null);
                } else {
                    read();
                    String value = readAttributeValue();
                    if (value == null) {
                        doc.addAttribute(name, null);
                    } else {
                        // Placeholders are replaced in the value before the builder sees it. The
                        // extra flag is true only for a "type" attribute on li or ol.
                        value = doc.substitutePlaceholders(value);
                        doc.addAttribute(name, value,  ("li".equals(doc.tagIn) || "ol".equals(doc.tagIn)) && "type".equals(name));
                    }
                }
            } else if (ch == '>' || ch == '/' || ch < 0) {
                // The ending character is not consumed; the main loop's tag switch deals with '>'
                // and '/'.
                break;
            } else if (ch == '"' || ch == '\'') {
                // A quoted string where a name should be is read as a word and dropped.
                readWord();
            } else if (ch == '<') {
                // Peeks at up to four characters to tell a comment opener from a stray '<'; the
                // reset in both branches puts the stream back on the '<'.
                mark(4);
                read();
                if (read() == '!' &&
                        read() == '-' &&
                        read() == '-') {
                    reset();
                    return false;
                }
                reset();
                readWord();
            } else {
                readWord();
            }
        }
        // Reported under the line reached at end of input.
        if (ch < 0) reportError("UNEXPECTED_EOF");
        return true;
    }

    private String readAttributeValue() throws IOException
    {
        // Whitespace between '=' and the value is skipped. A bare value stops at whitespace, '>'
        // or "/>", and comes back null when nothing precedes that terminator.
        int ch = skipWhitespace();
        switch (ch) {
            case '"':
                return readQuoted(dubl);
            case '\'':
                return readQuoted(sngl);
            default:
                return readWord();
        }
    }

    /**
     * Called just after "<!--"; collects characters until "-->", which is consumed but not
     * included. Input that ends first returns the partial text, or null when there is none.
     */
    private String readComment() throws IOException
    {
        sb1.setLength(0);
        while (true) {
           int ch = read();
           if (ch < 0) {
              if (sb1.length() > 0) {
                 return sb1.toString();
              }
              return null;
           }
           // The two characters after a '-' are only looked at; the reset puts them back when they
           // are not "->".
           mark(2);
           if (ch == '-' &&
                 read() == '-' &&
                 read() == '>') {
              return sb1.toString();
           } else {
              reset();
              sb1.append((char)ch);
           }
        }
    }

    private String readSvg() throws IOException
    {
       int nesting = 1;
        sb1.setLength(0);
        sb1.append("<svg");
        while (true) {
           int ch = read();
           if (ch < 0) {
              if (sb1.length() > 0) {
                 return sb1.toString();
              }
              return null;
           }
           if (ch == '<') {
              mark(4);
              int c1 = read();
              int c2 = read();
              int c3 = read();
              int c4 = read();
              if ((c1 == 's' || c1 == 'S') &&
                    (c2 == 'v' || c2 == 'V') &&
                    (c3 == 'g' || c3 == 'G')) {
                 nesting++;
              } else if (c1 == '/' &&
                    (c2 == 's' || c2 == 'S') &&
                    (c3 == 'v' || c3 == 'V') &&
                    (c4 == 'g' || c4 == 'G')) {
                 nesting--;
                 if (nesting == 0) {
                    sb1.append("</svg>");
                    skipToTagEnd();
                    return sb1.toString();
                 }
              }
              reset();
           }
           sb1.append((char)ch);
        }
    }

    /**
     * Rebuilds a custom element as raw markup from just after its name and attributes: returns
     * "<tag attrs" plus the following text up to the end tag that closes it, which is written as
     * "</tag>". Nested openings of the same name raise a counter and end tags lower it, so only
     * the balancing end tag stops the scan. The name is compared case-insensitively on its first
     * tag.length() characters.
     */
    private String readSection(String tag, String attributes) throws IOException
    {
       CustomTag t = doc.customTags.get(tag);
       // Tags the registry marks as empty end at their first '>', with a matching end tag
       // appended.
       boolean empty = (t!=null) && t.isEmptyTag();
       int nesting = 1;
       boolean rootTag = true;
       sb1.setLength(0);
       sb1.append("<").append(tag);
       // Attribute text is added after a single space only when it has non-blank content.
       if (attributes!=null && attributes.trim().length()>0) {
          sb1.append(" ").append(attributes);
       }        
       while (true) {
           int ch = read();
           if (ch < 0) {
              if (sb1.length() > 0) {
                 return sb1.toString();
              }
              return null;
           }
           // "/>" while still in the opening tag makes the element self-closing: for "<box a=1/>"
           // the result is "<box a=1></box>".
           if (ch == '/' && rootTag) {
               mark(1);
               int c = read();
               reset();
               if (c=='>') {
                   read();
                   sb1.append("></").append(tag).append(">");
                   return sb1.toString();
               }
           }
           if (ch == '>') {
              if (empty) {
                 sb1.append((char)ch);
                 sb1.append("</").append(tag).append(">");
                 return sb1.toString();
              }
              // Once the opening tag's '>' is passed, a later "/>" belongs to the content and no
              // longer ends the element.
              rootTag = false;
           }
           if (ch == '<') {
              // Looks ahead at tag.length()+1 characters after '<' without consuming them. Trace
              // for tag "box" on "<box>x</box></box>": the inner "<box" makes nesting 2, the first
              // "</box" brings it to 1, the second reaches 0 and returns.
              mark(tag.length() + 1);
              int[] chars = new int[tag.length() + 1];
              for (int i = 0; i <= tag.length(); i++) {
                 chars[i] = read();
              }
              reset();
              if (chars[0] == '/') {
                 for (int i = 1; i <= tag.length(); i++) {
                    if (Character.toLowerCase(chars[i]) != Character.toLowerCase(tag.charAt(i - 1))) break;
                    if (i == tag.length()) {
                       nesting--;
                       if (nesting == 0) {
                          sb1.append("</").append(tag).append(">");
                          skipToTagEnd();
                          return sb1.toString();
                       }
                    }
                 }
              } else {
                 // An opening of the same name found in the content raises the nesting by one.
                 for (int i = 0; i < tag.length(); i++) {
                    if (Character.toLowerCase(chars[i]) != Character.toLowerCase(tag.charAt(i))) break;
                    if (i == tag.length() - 1) nesting++;
                 }
              }
           }
           sb1.append((char)ch);
        }

    }


    /**
     * Same capture as readSection but with no nesting count, so the first end tag with the
     * matching name closes the section; used for script bodies, where text that looks like markup
     * is not counted.
     */
    private String readSectionSimple(String tag, String attributes) throws IOException
    {
       CustomTag t = doc.customTags.get(tag);
       boolean empty = (t!=null) && t.isEmptyTag();
       boolean rootTag = true;
       sb1.setLength(0);
       sb1.append("<").append(tag);
       if (attributes!=null && attributes.trim().length()>0) {
          sb1.append(" ").append(attributes);
       }
       while (true) {
           int ch = read();
           if (ch < 0) {
              if (sb1.length() > 0) {
                 return sb1.toString();
              }
              return null;
           }
           if (ch == '/' && rootTag) {
               mark(1);
               int c = read();
               reset();
               if (c=='>') {
                   read();
                   sb1.append("></").append(tag).append(">");
                   return sb1.toString();
               }
           }
           if (ch == '>') {
              if (empty) {
                 sb1.append((char)ch);
                 sb1.append("</").append(tag).append(">");
                 return sb1.toString();
              }
              rootTag = false;
           }
           if (ch == '<') {
              mark(tag.length() + 1);
              int[] chars = new int[tag.length() + 1];
              for (int i = 0; i <= tag.length(); i++) {
                 chars[i] = read();
              }
              reset();
              if (chars[0] == '/') {
                 for (int i = 1; i <= tag.length(); i++) {
                    if (Character.toLowerCase(chars[i]) != Character.toLowerCase(tag.charAt(i - 1))) break;
                    if (i == tag.length()) {
                       sb1.append("</").append(tag).append(">");
                       skipToTagEnd();
                       return sb1.toString();
                    }
                 }
              } else {
                 for (int i = 0; i < tag.length(); i++) {
                    if (Character.toLowerCase(chars[i]) != Character.toLowerCase(tag.charAt(i))) break;
                 }
              }
           }
           sb1.append((char)ch);
        }

    }

    /**
     * Collects a style sheet body up to "</style" in any letter case. The '<' of that end tag is
     * consumed but the rest is left unread, so the main loop reads "/style>" as a normal end tag.
     */
    private String readStyle() throws IOException
    {
        sb1.setLength(0);
        while (true) {
            int ch = read();
            if (ch < 0) {
                if (sb1.length() > 0) return sb1.toString();
                return null;
            }
            // Six characters are peeked and the reset puts them back whether or not they spell
            // "/style".
            if (ch == '<') {
                mark(6);
                int c1 = read();
                int c2 = read();
                int c3 = read();
                int c4 = read();
                int c5 = read();
                int c6 = read();
                reset();
                if (c1 == '/' &&
                        (c2 == 's' || c2 == 'S') &&
                        (c3 == 't' || c3 == 'T') &&
                        (c4 == 'y' || c4 == 'Y') &&
                        (c5 == 'l' || c5 == 'L') &&
                        (c6 == 'e' || c6 == 'E')) {
                    return sb1.toString();
                }
            }
            sb1.append((char)ch);
        }
    }

    /**
     * Returns the first character that is not a space, newline, return, tab or form feed, left
     * unread for the caller; -1 at end of input.
     */
    private int skipWhitespace() throws IOException
    {
        int ch;
        while (true) {
            mark(1);
            ch = read();
            if (ch < 0) return ch;
            if (ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t' || ch == '\f');
            else break;
        }
        reset();
        return ch;
    }

    /**
     * Returns the next character without consuming it. At the end of the last reader the reset
     * throws, and the callers catch that.
     */
    private int peekChar() throws IOException
    {
        int ch;
        mark(1);
        ch = read();
        reset();
        return ch;
    }

    /**
     * Consumes everything up to and including the '>' that ends the current construct. Inside a
     * quote, '<' and '>' pairs are counted and do not end it. Trace on "DOCTYPE x [ <!ENTITY a
     * "b"> ]>": '[' opens a quote closed by ']', the inner '<' and '>' balance out, and the final
     * '>' ends the scan.
     */
    private void skipToTagEnd() throws IOException
    {
        int nesting = 0;
        // Holds the character that closes the open quote: the same quote mark, or ']' after '['.
        // '\0' means no quote is open.
        char quote = '\0';
        while (true) {
            mark(1);
            char cx;
            int ch = read();
            cx = (char)ch;
            if (ch < 0) return;
            switch (ch) {
                case '"':
                case '\'':
                case '[':
                case ']':
                    if (quote == cx) {
                        quote = '\0';
                        nesting = 0;
                    } else if (quote == '\0') {
                        quote = ch == '[' ? ']' : (char)ch;
                    }
                    break;
                case '<':
                    // A second '<' while an inner one is still unmatched is taken as a missing
                    // '>'; the stream is rewound so the '<' stays unread for the caller.
                    if (nesting > 0) {
                        reset();
                        return;		// must be missing tag end
                    }
                    if (quote != '\0') nesting++;
                    break;
                case '>':
                    if (nesting > 0) {
                        nesting--;
                        break;
                    }
                    // Outside any quote the first unnested '>' ends the scan; inside a quote the
                    // case falls through to default and the scan goes on.
                    if (quote == '\0') return;
                default:
                    break;
            }
        }
    }

    /**
     * Called after '&' has been consumed; returns the code point the entity stands for, or '&'
     * itself with the stream rewound so the following characters are read again as plain text.
     */
    private int readEscape() throws IOException
    {
        mark(1);
        int ch = read();
        // A line break right after '&' means no entity, so '&' is returned at once.
        if (ch == '\n' || ch == '\r') {
            reset();
            return '&';
        }
        reset();

        // Entity names longer than Commons.maxEntityLen are not recognised; the loop then ends and
        // returns '&'.
        mark(Commons.maxEntityLen + 1);
        sb3.setLength(0);
        int i = 0;
        for (; i <= Commons.maxEntityLen; i++) {
            ch = read();
            if (ch == ';') {
                String entity = sb3.toString();
                // With ';': "#x41" parses as hex 0x41 = 65 and "#65" as decimal 65. The number is
                // then looked up in Commons.entities and replaced by the mapped value when there
                // is one.
                if (entity.startsWith("#")) {
                    try {
                        int num;
                        if (entity.startsWith("#x")) {
                            num = Integer.parseInt(entity.substring(2), 16);
                        } else {
                            num = Integer.parseInt(entity.substring(1));
                        }
                        Integer val = Commons.entities.get(new Integer(num));
                        if (val != null) num = val.intValue();
                        return num;
                    } catch (NumberFormatException e) {
                        // An unparsable number such as "#xZZ;" rewinds to just after '&' and gives
                        // a literal '&'.
                        reset();
                        return '&';
                    }
                } else {
                    Integer val = Commons.entities.get(entity);
                    if (val == null) {
                        reset();
                        return '&';
                    }
                    return val.intValue();
                }
            } else if ((ch >= 'a' && ch <= 'z') ||
                    (ch >= 'A' && ch <= 'Z') ||
                    i > 0 && ch >= '0' && ch <= '9' ||
                    ch == '#' || ch == '-' || ch == '_') {
                // Digits are accepted only after the first character, so a name never begins with
                // one.
                sb3.append((char)ch);
            } else {
                // Without ';' the entity ends at the first other character. The stream is rewound,
                // then exactly the name's length is consumed, so for "&lt b" the name "lt" is
                // decoded and " b" stays unread.
                String entity = sb3.toString();
                if (entity.startsWith("#")) {
                    reset();
                    try {
                        int num;
                        if (entity.startsWith("#x")) {
                            num = Integer.parseInt(entity.substring(2), 16);
                            skip(entity.length());
                        } else {
                            num = Integer.parseInt(entity.substring(1));
                            skip(entity.length());
                        }
                        Integer val = Commons.entities.get(new Integer(num));
                        if (val != null) num = val.intValue();
                        return num;
                    } catch (NumberFormatException e) {
                        return '&';
                    }
                } else {
                    Integer val = Commons.entities.get(entity);
                    reset();
                    if (val == null) return '&';
                    skip(entity.length());
                    return val.intValue();
                }
            }
        }
        reset();
        return '&';
    }

    /**
     * Collects text up to the next '<' or the end of input, decoding entities and, when enabled,
     * expanding "$[name]" dynamic data references. The '<' is left unread. Returns null when no
     * text came before it.
     */
    private String readContent() throws IOException
    {
        sb1.setLength(0);
        while (true) {
            mark(1);
            int ch = -1;
            try {
                // An exception here means the last reader has closed; ch stays -1 and the text
                // gathered so far is returned.
                ch = peekChar();
            } catch (Exception e) {
            }
            if (ch < 0) {
                if (sb1.length() > 0) return sb1.toString();
                return null;
            }
            read();
            if (ch == '&') {
                ch = readEscape();
                // readEscape returns 0 for an entity with no text, which is skipped; a negative
                // value abandons the chunk.
                if (ch == 0) continue;
                if (ch < 0) return null;
            } else if (ch == '$' && doc.hasDynamicData() &&  doc.isEnabledHtmlInDynamicData()) {
                // "$[" starts a possible dynamic data reference. Up to 255 characters are buffered
                // so they can be written out literally when no known name follows.
                if (peekChar() == '[') {
                    int buf[] = new int[256];
                    buf[0] = '$';
                    buf[1] = read();
                    int i;
                    for (i = 2; i < 255; i++) {
                        mark(1);
                        buf[i] = read();
                        // A '&' or '<' ends the scan early; the buffered characters become text
                        // and the stream is rewound to leave that character for the next call.
                        if (buf[i] == '&' || buf[i] == '<') {
                            for (int j = 0; j < i; j++) {
                                sb1.append(convertFromUtf32(buf[j]));
                            }
                            reset();
                            return sb1.toString();
                        } else if (buf[i] == '>' || Character.isWhitespace(buf[i])) {
                            // Whitespace or '>' means this is no reference; the buffered
                            // characters, including the one that stopped the scan, are appended as
                            // text.
                            break;
                        } else if (buf[i] == ']' && i > 2) {
                            // The name lies between "$[" and ']'; for "$[price]" it is "price".
                            // Empty brackets are not looked up.
                            String name = new String(buf, 2, i - 2);
                            if (doc.hasDynamicDataEntry(name)) {
                                // A known entry's text is pushed as a new reader, so its markup
                                // is parsed as if it stood here. The text gathered before it is
                                // returned first.
                                boolean replaced = setReader(new ByteArrayInputStream(doc.getDynamicData(name).getBytes("UTF8")), "UTF8", null);
                                // The "$[name]" characters are dropped; text gathered so far is
                                // returned, and the next read comes from the entry's text.
                                if (replaced) return sb1.toString();
                                i = -1;
                            }
                        }
                    }
                    // Writes the buffered characters back out as text when no replacement took
                    // place.
                    for (int j = 0; j <= i; j++) {
                        sb1.append(convertFromUtf32(buf[j]));
                    }
                    continue;
                }
            } else if (ch == '<') {
                reset();
                if (sb1.length() == 0) return null;
                return sb1.toString();
            }
            sb1.append(convertFromUtf32(ch));
        }
    }

    /**
     * Converts a code point to a Java String; values above 0xFFFF become a surrogate pair.
     */
    public static String convertFromUtf32(int codePoint) {
        // Code points from 0x7F to 0x9F are first passed through Commons.charToCodepoint.
        if (codePoint>0x7e && codePoint<0xa0) {
            codePoint = Commons.charToCodepoint(codePoint);
        }
        if (codePoint < 0x10000) {
            return Character.toString ((char) codePoint);
        }
        else {
            // Example: 0x1F600 minus 0x10000 is 0xF600; 0xF600 / 0x400 = 0x3D gives 0xD83D and
            // 0xF600 % 0x400 = 0x200 gives 0xDE00.
            codePoint -= 0x10000;
            return new String(new char[] { (char) ((codePoint / 0x400) + 0xd800),
                    (char) ((codePoint % 0x400) + 0xdc00) });
        }
    }

    /**
     * Reads a tag name (tag true) or an attribute name (tag false). The character that ends the
     * name is left unread.
     */
    private String readName(boolean tag) throws IOException
    {
        sb1.setLength(0);
        int i = -1;
        int ch;
        while (true) {
            i++;
            mark(1);
            ch = read();
            if (ch < 0) {
                if (sb1.length() > 0) return sb1.toString();
                return null;
            }
            // The first character must be a letter or from 192 up; attribute names may also begin
            // with ':' or '_'. Later characters end the name at any code up to space, at '>', and
            // for attributes at '='.
            if ((i == 0 && !((ch >= 'a' && ch <= 'z') ||
                    (ch >= 'A' && ch <= 'Z') ||
                    (!tag &&
                            (ch == ':' ||
                                    ch == '_')) ||
                    ch >= 192)) ||
                    i > 0 &&
                            (ch <= ' ' || ch == '>' ||
                                    (!tag &&
                                            ch == '=')))
                break;
            // "/>" ends the name and stays unread; any other '/' is kept as part of the name
            // together with the character after it.
            if (ch == '/') {
                reset();
                mark(2);
                read();
                ch = read();
                if (ch == '>') {
                    reset();
                    if (sb1.length() == 0) return null;
                    return sb1.toString();
                }
                sb1.append('/');
            }
            sb1.append((char)ch);
        }
        // Only the character that ended the name is put back, since each loop pass sets a fresh
        // one-character mark.
        reset();
        if (sb1.length() == 0) return null;
        if (ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t' ||
                ch == '\f' || ch == '/' || ch == '>' || (!tag && ch == '='))
            return sb1.toString();
        // A tag name that ended on some other character, such as a control code, is marked with a
        // leading (char)0 for the main loop to write out as text.
        if (tag) return (char)0 + sb1.toString();
        // An attribute name ended the same way comes back empty.
        return "";
    }

    /**
     * Reads a run of characters up to whitespace, '>', "/>" or end of input, leaving the
     * terminator unread; returns null when the run is empty.
     */
    private String readWord() throws IOException
    {
        sb1.setLength(0);
        while (true) {
            mark(1);
            int ch = read();
            if (ch < 0 || ch == ' ' || ch == '\n' || ch == '\r' ||
                    ch == '\t' || ch == '\f' || ch == '>')
                break;
            // The '/' is peeked together with the next character: before '>' the run stops there,
            // otherwise the '/' is consumed again and kept.
            if (ch == '/') {
                reset();
                mark(2);
                read();
                int next = read();
                reset();
                if (next == '>') {
                    if (sb1.length() > 0) return sb1.toString();
                    return null;
                }
                read();
            }
            sb1.append((char)ch);
        }
        reset();
        if (sb1.length() > 0) return sb1.toString();
        return null;
    }

    /**
     * Called with the stream on the opening quote: the character actually read there is the one
     * that closes the value. The value ends unclosed at end of input, and entities inside it are
     * decoded.
     */
    private String readQuoted(Character quote) throws IOException
    {
        int cx = read();
        sb2.setLength(0);

        while (true) {
            mark(1);
            int ch = read();
            if (ch < 0) break;
            // The closing quote ends the value only while the quotes stack is empty.
            if (ch == cx && quotes.isEmpty()) break;
            if (ch == '&') {
                ch = readEscape();
                if (ch == 0) continue;
                if (ch < 0) return null;
            }
            // Characters from the BMP are appended as they are, so the 0x7F–0x9F remapping in
            // convertFromUtf32 applies only above 0xFFFF here.
            sb2.append(ch < 0x10000 ? String.valueOf((char)ch) : convertFromUtf32(ch));
        }
        return sb2.toString();
    }

    /**
     * Returns null, not an empty iterator, when no error has been reported.
     */
    public Iterator errors()
    {
        if (errors == null) return null;
        return errors.iterator();
    }

    private void reportError(String err)
    {
        reportError(lineCount, err);
    }

    private void reportError(int line, String err)
    {
        // Each error stores the line passed in together with its code, in the order reported.
        if (errors == null) errors = new Vector();
        errors.add(new HtmlParsingError(line, err));
    }


    /**
     * Compares only the first sig.length bytes; sniff is always 64 bytes, and bytes never filled
     * stay zero.
     */
    private boolean matches(byte[] sniff, byte[] sig)
    {
        for (int i = 0; i < sig.length; i++) {
            if (sig[i] != sniff[i]) return false;
        }
        return true;
    }


    public String getEncoding()
    {
        return this.encoding;
    }

    /**
     * Makes the given stream the current input and returns false, changing nothing, once ten
     * readers are already on hold. Any current reader is pushed, together with the originator tag
     * when one is given, so read() can return to both later.
     */
    public boolean setReader(InputStream in, String enc, Tag originator) throws IOException
    {
        if (this.readers.size()>=10) return false;
        // Line counting restarts at 1 for each new reader.
        this.lineCount = 1;
        if (enc==null)
        {
            this.encoding = "UTF8";
            // Sniffing needs mark and reset on the byte stream, so a stream without mark support
            // is wrapped.
            if (!in.markSupported())
            {
                in = new BufferedInputStream(in);
            }
            // Up to 64 bytes are read and then put back, so the chosen decoder still sees them
            // from the start.
            byte[] sniff = new byte[64];
            in.mark(sniff.length);
            int n = 0;
            int r;
            while (n < sniff.length && (r = in.read(sniff, n, sniff.length - n)) > 0) n += r;
            in.reset();
            if (matches(sniff, utf8_mark))
            {//leave def value
            }
            else if (matches(sniff, utf16be_mark))
            {
                this.encoding = "UTF-16";
            }
            else if (matches(sniff, utf16le_mark))
            {
                this.encoding = "UTF-16";
            }
            else if (n >= 2)
            {
                // With no byte order mark, a zero in just one of the first two bytes points to
                // UTF-16 without a mark: 00 3C is read as big-endian and 3C 00 as little-endian.
                // Anything else stays UTF8.
                if (sniff[0] == 0x00 && sniff[1] != 0x00)
                {
                    this.encoding = "UnicodeBigUnmarked";
                }
                else if (sniff[0] != 0x00 && sniff[1] == 0x00)
                {
                    this.encoding = "UnicodeLittleUnmarked";
                }
            }
        }
        else
        {
            this.encoding = enc;
        }
        if (this.reader != null) this.readers.push(this.reader);
        if (originator != null) this.readerChangers.push(originator);
        // The charset name goes to InputStreamReader, which throws UnsupportedEncodingException
        // for a name the platform does not know.
        this.reader = new BufferedReader(new InputStreamReader(in, this.encoding));
        return true;
    }

    /**
     * Besides the reader's mark, saves the line state so reset() can undo lines counted in
     * lookahead. There is one saved slot, so each mark replaces the previous one.
     */
    private void mark(int readAheadLimit) throws IOException
    {
        this.reader.mark(readAheadLimit);
        this.savedLineCount = lineCount;
        this.savedAfterCR = afterCR;
    }

    /**
     * Each character goes through read(), so line counting and the switch back to an older reader
     * apply.
     */
    private void skip(int n) throws IOException
    {
        for (int i = 0; i < n; i++) {
            read();
        }
    }

    /**
     * Returns the next character of the current input, moving back to the previous reader when
     * this one is exhausted. Returns -1 only when the last reader ends.
     */
    private int read() throws IOException
    {
        int ch = this.reader.read();
        if (ch < 0) {
            // The exhausted reader is closed before switching, so it is never read again.
            this.reader.close();
            if (readers.isEmpty()) return ch;
            if (!this.readerChangers.isEmpty()) {
                Tag tag = this.readerChangers.pop();
                doc.repeatTagOut(tag);
            }
            this.reader = this.readers.pop();
            // The mark is set on the restored reader so that a reset in the caller, as in
            // peekChar, lands before the character read next and not on the closed reader.
            mark(1);
            ch = read();
        }
        // A carriage return always counts a line; a line feed counts only when it does not follow
        // one, so "\r\n", "\r" and "\n" each add exactly one.
        if (ch == '\r') {
            lineCount++;
            afterCR = true;
        } else if (ch == '\n') {
            if (!afterCR) lineCount++;
            afterCR = false;
        } else {
            afterCR = false;
        }
        return ch;
    }

    /**
     * Goes back to the last mark and restores the line state saved with it.
     */
    private void reset() throws IOException
    {
        this.reader.reset();
        this.lineCount = this.savedLineCount;
        this.afterCR = this.savedAfterCR;
    }


}

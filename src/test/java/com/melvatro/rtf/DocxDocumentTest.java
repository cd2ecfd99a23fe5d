/*
 * Drives DocxDocument through the calls a renderer makes: passes, paragraphs, decorations, tables
 * with spans and nesting, lists, links, fields, footnotes and footers. It then unzips the package
 * and inspects the WordprocessingML parts with a namespace-aware DOM parser. Helpers build
 * bordered table cells, unpack the zip into a map from names to bytes, and join the text runs.
 * assertPackageConsistent checks the package wiring: content types, relationship targets and r:id
 * references. Each test writes into its own byte stream and reads it only after dispose().
 */
package com.melvatro.rtf;

import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.Style;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DocxDocumentTest {

    /**
     * The main WordprocessingML namespace; every element lookup and attribute read below goes
     * through it.
     */
    private static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
    /**
     * The relationships namespace, used to find the r:id attribute of an external hyperlink.
     */
    private static final String R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    private static DocxDocument newDocument(ByteArrayOutputStream out, boolean eval) {
        // The page is 595 by 842 points with 36-point margins all round; eval switches the
        // evaluation footers on or off.
        return new DocxDocument(out, 800, new PageSize(595, 842), new PageMargins(36, 36, 36, 36), false, eval, false, null);
    }

    /**
     * Builds a cell with single one-unit borders on all sides and a light grey background; in the
     * tests, edge grows by the width, 200 and then 400.
     */
    private static TableCellDescription cell(int edge, int width) {
        TableCellDescription d = new TableCellDescription();
        d.edge = edge;
        d.width = width;
        d.height = 0x7FFF;
        d.borders.top = d.borders.left = d.borders.bottom = d.borders.right = 1;
        d.borderstyles.top = d.borderstyles.left = d.borderstyles.bottom = d.borderstyles.right = "single";
        d.bgcolor = new Color(0xEEEEEE);
        return d;
    }

    private static Map<String, byte[]> unzip(byte[] data) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                // readAllBytes reads only up to the end of the current entry, so each name maps to
                // its own bytes.
                entries.put(e.getName(), zip.readAllBytes());
            }
        }
        return entries;
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required: without it, getElementsByTagNameNS finds nothing and
        // getLocalName returns null.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static String text(Document doc) {
        StringBuilder sb = new StringBuilder();
        NodeList t = doc.getElementsByTagNameNS(W, "t");
        // Every w:t is followed by '|', so assertions can check run boundaries, for example "cell
        // 1|cell 2|inner|".
        for (int i = 0; i < t.getLength(); i++) sb.append(t.item(i).getTextContent()).append('|');
        return sb.toString();
    }

    /**
     * Every part but the content types is typed, every relationship of a part resolves, and every
     * r:id used in a part is one of its relationships.
     */
    private static void assertPackageConsistent(Map<String, byte[]> zip) throws Exception {
        // Only Override entries are collected and Default extension entries are ignored, so every
        // XML part needs an explicit override keyed by its name with a leading slash.
        Document types = parse(zip.get("[Content_Types].xml"));
        Map<String, String> overrides = new HashMap<>();
        NodeList o = types.getElementsByTagName("Override");
        for (int i = 0; i < o.getLength(); i++) {
            Element e = (Element) o.item(i);
            overrides.put(e.getAttribute("PartName"), e.getAttribute("ContentType"));
        }
        for (String name : zip.keySet()) {
            if (name.equals("[Content_Types].xml") || name.endsWith(".rels")) continue;
            assertTrue(overrides.containsKey("/" + name), "no content type for " + name);
        }
        // The reverse check: substring(1) drops the leading slash, and every typed part must exist
        // in the zip.
        for (String part : overrides.keySet()) assertTrue(zip.containsKey(part.substring(1)), "typed but missing: " + part);
        for (String name : zip.keySet()) {
            if (!name.endsWith(".xml") || name.equals("[Content_Types].xml")) continue;
            int slash = name.lastIndexOf('/');
            String relsName = (slash < 0 ? "" : name.substring(0, slash + 1)) + "_rels/" + name.substring(slash + 1) + ".rels";
            Map<String, Element> rels = new HashMap<>();
            if (zip.containsKey(relsName)) {
                NodeList r = parse(zip.get(relsName)).getElementsByTagName("Relationship");
                for (int i = 0; i < r.getLength(); i++) {
                    Element e = (Element) r.item(i);
                    rels.put(e.getAttribute("Id"), e);
                    if (!"External".equals(e.getAttribute("TargetMode"))) {
                        // Internal targets resolve against the folder of the source part, so
                        // footnotes.xml from document.xml means word/footnotes.xml; external
                        // targets such as web links are not checked.
                        String target = (slash < 0 ? "" : name.substring(0, slash + 1)) + e.getAttribute("Target");
                        assertTrue(zip.containsKey(target), relsName + " points to missing " + target);
                    }
                }
            }
            String xml = new String(zip.get(name), "UTF-8");
            // Catches both r:id and r:embed attributes, but only when written with the literal
            // prefix "r".
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("r:(?:id|embed)=\"([^\"]+)\"").matcher(xml);
            while (m.find()) assertTrue(rels.containsKey(m.group(1)), name + " uses unknown " + m.group(1));
        }
    }

    @Test
    void headingParagraphAndTableMakeAValidPackage() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DocxDocument docx = newDocument(out, true);
        docx.pass(1);
        docx.drawString("dropped by the new pass", 0, 0);
        docx.pass(1);

        // heading, as DocxBlockRenderer opens a block
        TableCellDescription h = new TableCellDescription();
        h.margins.top = 10;
        h.margins.bottom = 10;
        h.halign = Style.TextAlign.Center;
        // The cell description carries the paragraph's margins and centred alignment, which come
        // out as w:jc "center".
        docx.startParagraph(h, null, false);
        // The destination name becomes bookmark "ptoc_1", with the hyphen replaced by an
        // underscore, as the later internal link's anchor shows too.
        docx.startDestination("ptoc-1");
        docx.drawString("Heading One", 0, 0);
        docx.endDestination("ptoc-1");
        docx.endParagraph();

        docx.startParagraph(false, 0, 5, 0, 5, 16, null, false, false);
        docx.startDecoration(1);
        // The leading blanks are dropped, and & and < must be escaped in the XML so that the
        // parsed text comes back unchanged.
        docx.drawString("   A & B <c>", 0, 0);
        docx.endDecoration(1);
        docx.endParagraph();

        // a 2x2 table whose first column spans both rows
        docx.startTable(null, true, 400, 0, 0, 0, 0);
        TableCellDescription[] row1 = {cell(200, 200), cell(400, 200)};
        // The first row's first cell starts a vertical merge and the second row's first cell
        // continues it, which gives the two w:vMerge elements.
        row1[0].rowspannedFirst = true;
        docx.applyTableInfo(row1);
        docx.startRow(row1, null, false, false, true);
        docx.startCell(false, 16, false);
        docx.drawString("cell 1", 0, 0);
        docx.endCell(false);
        docx.startCell(false, 16, false);
        docx.drawString("cell 2", 0, 0);
        docx.endCell(false);
        docx.endRow();
        TableCellDescription[] row2 = {cell(200, 200), cell(400, 200)};
        row2[0].rowspanned = true;
        docx.startRow(row2, null, false, false, false);
        // The spanned cell is opened and closed with true and holds no content.
        docx.startCell(true, 16, false);
        docx.endCell(true);
        // the second cell holds only a nested table
        docx.startCell(false, 16, false);
        // The nested table ends the outer cell's content, so a paragraph must still follow it
        // inside the cell.
        docx.startTable(null, true, 100, 0, 0, 0, 0);
        TableCellDescription[] inner = {cell(100, 100)};
        docx.startRow(inner, null, false, false, false);
        docx.startCell(false, 16, false);
        docx.drawString("inner", 0, 0);
        docx.endCell(false);
        docx.endRow();
        docx.endTable();
        docx.endCell(false);
        docx.endRow();
        docx.endTable();
        // dispose() writes the package to out; nothing can be unzipped before this call.
        docx.dispose();

        Map<String, byte[]> zip = unzip(out.toByteArray());
        Document doc = parse(zip.get("word/document.xml"));
        String text = text(doc);
        assertTrue(text.contains("Heading One|"));
        assertTrue(text.contains("|A & B <c>|"), "leading blanks of a paragraph are dropped: " + text);
        assertFalse(text.contains("dropped"));
        assertTrue(text.contains("cell 1|cell 2|inner|"));
        assertEquals(2, doc.getElementsByTagNameNS(W, "tbl").getLength());
        NodeList cells = doc.getElementsByTagNameNS(W, "tc");
        // Five cells: two in each outer row plus one in the nested table.
        assertEquals(5, cells.getLength());
        // every cell ends with a paragraph, also an empty one and one ending in a table
        for (int i = 0; i < cells.getLength(); i++) {
            org.w3c.dom.Node last = cells.item(i).getLastChild();
            assertEquals("p", last.getLocalName());
        }
        assertEquals(2, doc.getElementsByTagNameNS(W, "vMerge").getLength());
        assertEquals(1, doc.getElementsByTagNameNS(W, "u").getLength());
        Element jc = (Element) doc.getElementsByTagNameNS(W, "jc").item(0);
        assertEquals("center", jc.getAttributeNS(W, "val"));
        Element bookmark = (Element) doc.getElementsByTagNameNS(W, "bookmarkStart").item(0);
        assertEquals("ptoc_1", bookmark.getAttributeNS(W, "name"));
        assertPackageConsistent(zip);
    }

    @Test
    void dotLeaderOfAnIndentedLineReachesTheRightEdge() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DocxDocument docx = newDocument(out, false);
        // The paragraph is indented by 40, yet the dot-leader stop below still lies at the full
        // text width: the indent is not subtracted from it.
        docx.startParagraph(false, 40, 0, 0, 0, 16, null, false, false);
        docx.drawString("Nested entry", 0, 0);
        // writeDots places a tab with a dot leader, so the page number "7" lands at the right
        // edge.
        docx.writeDots();
        docx.drawString("7", 0, 0);
        docx.endParagraph();
        docx.dispose();
        Document doc = parse(unzip(out.toByteArray()).get("word/document.xml"));
        // The first child of the first w:tabs element is the leader's tab stop.
        Element tab = (Element) doc.getElementsByTagNameNS(W, "tabs").item(0).getFirstChild();
        // tab stops count from the page margin: (595 - 2 * 36) points in twips
        assertEquals("10460", tab.getAttributeNS(W, "pos"));
    }

    @Test
    void footersCarryTheEvaluationNote() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DocxDocument docx = newDocument(out, true);
        // The caller's own footer; with eval set, the note is added to it as well.
        docx.startFooter(false);
        docx.drawString("own footer", 0, 0);
        docx.endFooter();
        // A title page needs a separate first-page footer, so a second footer part with the note
        // is generated.
        docx.titlePage = true;
        docx.drawString("body", 0, 0);
        docx.dispose();
        Map<String, byte[]> zip = unzip(out.toByteArray());
        Document doc = parse(zip.get("word/document.xml"));
        // the caller's footer and one made for the title page, both with the note
        assertEquals(2, doc.getElementsByTagNameNS(W, "footerReference").getLength());
        int footers = 0;
        for (String name : zip.keySet()) {
            if (!name.matches("word/footer\\d+\\.xml")) continue;
            footers++;
            // Every footer part, including the generated one, must carry the evaluation note.
            assertTrue(text(parse(zip.get(name))).contains("evaluation copy of melvatro"), name);
        }
        assertEquals(2, footers);
        assertPackageConsistent(zip);

        out = new ByteArrayOutputStream();
        // Without eval and with no footer drawn, the package contains no footer parts at all.
        docx = newDocument(out, false);
        docx.drawString("body", 0, 0);
        docx.dispose();
        zip = unzip(out.toByteArray());
        assertFalse(zip.keySet().stream().anyMatch(n -> n.startsWith("word/footer")));
    }

    @Test
    void notesListsLinksAndFieldsResolve() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DocxDocument docx = newDocument(out, false);
        // List 42 starts at 4; numbering.xml shows it as lowerRoman with w:start 4, matching the
        // "iv." label of its item.
        docx.startList(true, 3, 42, 4, 0, 16);
        docx.startListItem(0, true, "iv.", 42, 16, false);
        // An external link gets a relationship with TargetMode External and an r:id on
        // w:hyperlink; the space in the address must not break the package.
        docx.startHyperlink("http://example.com/a b", true);
        docx.drawString("link", 0, 0);
        docx.endHyperlink(true);
        // References to notes 7 and 8 are placed, but only note 7 gets a body later; note 8 must
        // still exist in footnotes.xml, empty.
        docx.startFootnote(null, 7, null, "footnoteRef");
        docx.startFootnote(null, 8, null, "footnoteRef");
        docx.endListItem(Style.TextAlign.Left, false);
        // an item of a list nobody started still gets a list
        docx.startListItem(0, false, null, 99, 16, false);
        docx.endListItem(null, false);
        // The internal link becomes a w:anchor pointing at the bookmark name "ptoc_1".
        docx.startHyperlink("#ptoc-1", false);
        // The pageref placeholder becomes a PAGEREF field whose shown text is 3, and the
        // page-count token becomes a NUMPAGES field showing 1, giving "Chapter |3| of |1|".
        docx.drawString("Chapter $[pageref ptoc-1:3 pageref]$ of TOTALNUMPAGESMERGEFORMAT", 0, 0);
        docx.endHyperlink(false);
        // Opened with the footnote style and number 7, this writes the body for the first
        // reference above.
        docx.startFootnote(null, 7, null, "footnote");
        docx.drawString("the note", 0, 0);
        docx.endFootnote(7);
        docx.dispose();

        Map<String, byte[]> zip = unzip(out.toByteArray());
        assertPackageConsistent(zip);
        Document doc = parse(zip.get("word/document.xml"));
        Document numbering = parse(zip.get("word/numbering.xml"));
        NodeList numIds = doc.getElementsByTagNameNS(W, "numId");
        // Two w:numId entries: one for list 42 and one made for the item of list 99.
        assertEquals(2, numIds.getLength());
        Element lvl = (Element) numbering.getElementsByTagNameNS(W, "lvl").item(0);
        assertEquals("lowerRoman", ((Element) lvl.getElementsByTagNameNS(W, "numFmt").item(0)).getAttributeNS(W, "val"));
        assertEquals("4", ((Element) lvl.getElementsByTagNameNS(W, "start").item(0)).getAttributeNS(W, "val"));
        for (int i = 0; i < numIds.getLength(); i++) {
            String id = ((Element) numIds.item(i)).getAttributeNS(W, "val");
            boolean defined = false;
            NodeList nums = numbering.getElementsByTagNameNS(W, "num");
            // Each numId used in the document must match the w:numId attribute of some w:num in
            // numbering.xml.
            for (int j = 0; j < nums.getLength(); j++) defined |= id.equals(((Element) nums.item(j)).getAttributeNS(W, "numId"));
            assertTrue(defined, "numId " + id);
        }

        NodeList links = doc.getElementsByTagNameNS(W, "hyperlink");
        assertEquals(2, links.getLength());
        // External links are found through their relationship id, internal ones through w:anchor.
        assertNotNull(((Element) links.item(0)).getAttributeNodeNS(R, "id"));
        assertEquals("ptoc_1", ((Element) links.item(1)).getAttributeNS(W, "anchor"));
        NodeList fields = doc.getElementsByTagNameNS(W, "fldSimple");
        assertEquals(2, fields.getLength());
        assertTrue(((Element) fields.item(0)).getAttributeNS(W, "instr").contains("PAGEREF ptoc_1"));
        assertTrue(((Element) fields.item(1)).getAttributeNS(W, "instr").contains("NUMPAGES"));
        assertTrue(text(doc).contains("Chapter |3| of |1|"));

        // both references have a note; the one never written is empty
        Document notes = parse(zip.get("word/footnotes.xml"));
        Map<String, String> bodies = new HashMap<>();
        NodeList fn = notes.getElementsByTagNameNS(W, "footnote");
        for (int i = 0; i < fn.getLength(); i++) {
            Element e = (Element) fn.item(i);
            bodies.put(e.getAttributeNS(W, "id"), e.getTextContent());
        }
        NodeList refs = doc.getElementsByTagNameNS(W, "footnoteReference");
        assertEquals(2, refs.getLength());
        assertTrue(bodies.get(((Element) refs.item(0)).getAttributeNS(W, "id")).contains("the note"));
        // Note 8 was referenced but never written, so its body exists with no text.
        assertEquals("", bodies.get(((Element) refs.item(1)).getAttributeNS(W, "id")));
    }
}

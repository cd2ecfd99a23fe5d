/*
 * Exercises the PDF reader and writer against the file format rules. It covers tokenizing and
 * parsing object syntax, text-string encodings, and the standard security handler's ciphers in
 * both directions. It also opens and rewrites files made by PDFBox and refuses a damaged file.
 * PDFBox acts as an independent producer of plain and encrypted files and as the reader of
 * rewritten output. A hand-built file covers cross-reference streams with a predictor and objects
 * stored inside a compressed object stream.
 */
package com.melvatro.pdf.parser;

import com.melvatro.InvalidPasswordException;
import com.melvatro.PdfDocument;
import com.melvatro.pdf.parser.obj.Array;
import com.melvatro.pdf.parser.obj.Dict;
import com.melvatro.pdf.parser.obj.DictObject;
import com.melvatro.pdf.parser.obj.Int;
import com.melvatro.pdf.parser.obj.Ref;
import com.melvatro.pdf.parser.obj.Str;
import com.melvatro.pdf.parser.stream.Stream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PdfReadWriteRulesTest {

    /**
     * These 16 bytes serve as the document ID, which the standard security handler mixes into key
     * derivation; the writer and the reader must use the same bytes or their keys differ.
     */
    private static final byte[] DOC_ID = "0123456789abcdef".getBytes(StandardCharsets.ISO_8859_1);

    @Test
    void lexerAndParserFollowThePdfSyntax() {
        // The literal string mixes escaped parentheses, the octal escape \101, a backslash-newline
        // continuation that is dropped, and balanced unescaped parentheses that stay. The name
        // uses the #20 escape, the hex string has an odd digit count, and one number carries a
        // leading plus sign.
        String src = "<</A (a\\(b\\)\\101\\\n c(d)) /B#20C <48656C6C6F4> /D [1 -2.5 +3 true null] /E 7 0 R /F null>>";
        // ISO-8859-1 maps each char of the source to exactly one byte, so the lexer sees the text
        // unchanged.
        Parser parser = new Parser(new Lexer(new Stream(src.getBytes(StandardCharsets.ISO_8859_1))), false, null);
        Dict d = (Dict) parser.getObj();
        // The octal escape \101 yields A, the continuation leaves no trace, and "(d)" survives
        // because its parentheses balance.
        assertEquals("a(b)A c(d)", ((Str) d.get("A")).getString());
        // The hex string has 11 digits; a missing final digit counts as 0, so the trailing 4
        // becomes byte 0x40, the '@'.
        assertEquals("Hello@", ((Str) d.get("B C")).getString());
        // Reprinting normalizes numbers, so "+3" comes back as "3".
        assertEquals("[1 -2.5 3 true null]", d.get("D").toString());
        assertEquals(7, ((Ref) d.get("E")).refid.num);
        // A null value means the entry is absent.
        assertFalse(d.has("F"));
        // Printing a name escapes the space again as #20, the reverse of the parse above.
        assertEquals("/B#20C", new com.melvatro.pdf.parser.obj.Name("B C").toString());
    }

    @Test
    void textStringsUsePdfDocEncodingOrUtf16() {
        // The euro sign and the bullet both exist in PDFDocEncoding, so the whole string encodes
        // one byte per char, at 0xA0 and 0x80.
        Str doc = new Str("5\u20AC \u2022");
        assertArrayEquals(new byte[]{'5', (byte) 0xA0, ' ', (byte) 0x80}, doc.getBytes());
        assertEquals("5\u20AC \u2022", doc.getString());
        // Omega has no PDFDocEncoding byte, so the whole string switches to UTF-16BE with a
        // byte-order mark, whose first byte is 0xFE.
        Str unicode = new Str("\u03A9 \u00FC");
        assertEquals((byte) 0xFE, unicode.getBytes()[0]);
        // Reading the bytes back recognizes the mark and decodes UTF-16 to the same text.
        assertEquals("\u03A9 \u00FC", new Str(unicode.getBytes(), false).getString());
    }

    @Test
    void everyMethodEncryptsWithTheWriteSideAndDecryptsWithTheReadSide() {
        byte[] plain = "BT /F1 12 Tf (secret text) Tj ET".getBytes(StandardCharsets.ISO_8859_1);
        // Each pair is passed as the method number and the key length in bits, so both 40- and
        // 128-bit keys are covered.
        int[][] methods = {{1, 40}, {2, 40}, {2, 128}, {4, 128}};
        for (int[] m : methods) {
            DictObject enc = new DictObject(null);
            // The six-argument constructor is the write side: user password "user", permission
            // value 4, then the method and key length.
            Crypto.CipherTransformFactory writer = new Crypto.CipherTransformFactory(enc, DOC_ID, "user", 4, m[0], m[1]);
            // A transform is made for object 5, generation 0; the key depends on the object number
            // as well.
            Crypto.CipherTransform w = writer.createCipherTransform(5, 0);
            // The write side's transform turns the plain bytes into cipher bytes through both the
            // stream path and the string path; the next assertion checks they changed.
            byte[] stream = w.decryptStreamBuffer(plain);
            byte[] string = w.decryptString(plain);
            assertFalse(java.util.Arrays.equals(plain, stream), "method " + m[0] + "/" + m[1]);

            // The three-argument constructor is the read side: it checks the password against the
            // dictionary and the ID before any transform is made.
            Crypto.CipherTransform r = new Crypto.CipherTransformFactory(enc, DOC_ID, "user").createCipherTransform(5, 0);
            assertArrayEquals(plain, r.decryptStreamBuffer(stream), "method " + m[0] + "/" + m[1]);
            assertArrayEquals(plain, r.decryptString(string), "method " + m[0] + "/" + m[1]);
            // Another object number gives another key.
            Crypto.CipherTransform other = new Crypto.CipherTransformFactory(enc, DOC_ID, "user").createCipherTransform(6, 0);
            assertFalse(java.util.Arrays.equals(plain, other.decryptStreamBuffer(stream)));
            // Reserved bits are set and the permission bit given is kept.
            assertEquals(0xFFFFF0C4, ((Int) enc.get("P")).value);

            // A wrong password fails when the factory is constructed, before any transform exists.
            assertThrows(PasswordException.class, () -> new Crypto.CipherTransformFactory(enc, DOC_ID, "wrong"));
        }
    }

    @Test
    void filesEncryptedByPdfboxOpenWithTheUserOrOwnerPassword() throws Exception {
        // Each pair gives a key length and an AES flag: 40-bit RC4, 128-bit RC4, and 128-bit AES.
        int[][] variants = {{40, 0}, {128, 0}, {128, 1}};
        for (int[] v : variants) {
            byte[] pdf = pdfboxFile(2, v[0], v[1] == 1);
            // The user password and the owner password must both open the file and give the same
            // pages, title and content.
            for (String password : new String[]{"user", "owner"}) {
                PdfDocument doc = new PdfDocument(pdf, password);
                assertEquals(2, doc.getNumberOfPages());
                assertEquals("Rules", doc.getTitle());
                // The page content comes back readable, so the content stream has been decrypted
                // and decompressed; the message shows it when the check fails.
                assertTrue(doc.getPageContent(0).contains("(Hello 0) Tj"), doc.getPageContent(0));
            }
            // This public exception is not the parser's PasswordException; the lambda includes
            // read(), so the failure may come from the constructor or from reading.
            assertThrows(InvalidPasswordException.class, () -> new PdfDocument(pdf, "wrong").read());
        }
    }

    @Test
    void xrefTableAndXrefStreamFilesAreParsedAndRewrittenForPdfbox() throws Exception {
        PdfDocument table = new PdfDocument(pdfboxFile(3, 0, false), null);
        assertEquals(3, table.getNumberOfPages());
        assertEquals("Rules", table.getTitle());

        // A rewrite with a user password and print-only permission opens in PDFBox.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        table.write(out, "user", 4);
        // PDFBox must authenticate with the same user password, which confirms that the written
        // encryption dictionary and ciphers are ones it accepts.
        try (PDDocument reread = PDDocument.load(out.toByteArray(), "user")) {
            assertEquals(3, reread.getNumberOfPages());
            assertEquals("Rules", reread.getDocumentInformation().getTitle());
            assertTrue(new PDFTextStripper().getText(reread).contains("Hello 2"));
            assertTrue(reread.getCurrentAccessPermission().canPrint());
            assertFalse(reread.getCurrentAccessPermission().canModify());
        }

        PdfDocument stream = new PdfDocument(xrefStreamFile(), null);
        assertEquals(1, stream.getNumberOfPages());
        // The file has a single page and getPageBox(1, ...) returns it, so this method counts
        // pages from 1, while getPageContent above took 0.
        assertArrayEquals(new float[]{0, 0, 200, 100}, stream.getPageBox(1, "MediaBox"));
        out = new ByteArrayOutputStream();
        // Writing with no password gives an unencrypted rewrite, which PDFBox opens without one.
        stream.write(out);
        try (PDDocument reread = PDDocument.load(out.toByteArray())) {
            assertEquals(1, reread.getNumberOfPages());
            assertEquals(200f, reread.getPage(0).getMediaBox().getWidth());
        }
    }

    @Test
    void aBrokenFileIsRefused() {
        // The catalog dictionary is never closed and there is no xref section or trailer, so no
        // object offsets can be found.
        byte[] broken = ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R\n"
                + "this is not a PDF body and has no cross-reference section at all\n").getBytes(StandardCharsets.ISO_8859_1);
        assertThrows(InvalidPdfFileFormatException.class, () -> new PdfDocument(broken, null).read());
    }

    /**
     * A key length of 0 leaves the file unencrypted; otherwise the owner and user passwords are
     * "owner" and "user".
     */
    private static byte[] pdfboxFile(int pages, int keyLength, boolean aes) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 12);
                    cs.newLineAtOffset(50, 700);
                    // The text "Hello i" is what the tests later look for in content and extracted
                    // text.
                    cs.showText("Hello " + i);
                    cs.endText();
                }
            }
            doc.getDocumentInformation().setTitle("Rules");
            if (keyLength > 0) {
                // A default AccessPermission is passed, so the encrypted files put no restriction
                // in the tests' way.
                StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "user", new AccessPermission());
                policy.setEncryptionKeyLength(keyLength);
                policy.setPreferAES(aes);
                doc.protect(policy);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    /**
     * One page; the page tree sits in a compressed object stream, and the cross-reference stream
     * uses the PNG Up predictor.
     */
    private static byte[] xrefStreamFile() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, "%PDF-1.5\n");
        // Each object's byte offset is taken just before it is written, because the
        // cross-reference rows need these exact positions.
        int off1 = out.size();
        write(out, "1 0 obj\n<</Type /Catalog /Pages 2 0 R>>\nendobj\n");

        String pages = "<</Type /Pages /Kids [3 0 R] /Count 1>>";
        String page = "<</Type /Page /Parent 2 0 R /MediaBox [0 0 200 100]>>";
        // The object stream header lists pairs of object number and offset after /First: object 2
        // at 0, and object 3 at 40, the 39 chars of the pages dictionary plus the separating
        // space. This gives "2 0 3 40 ", 9 chars long, the value of /First.
        String header = "2 0 3 " + (pages.length() + 1) + " ";
        byte[] objStm = deflate((header + pages + " " + page).getBytes(StandardCharsets.ISO_8859_1));
        int off4 = out.size();
        write(out, "4 0 obj\n<</Type /ObjStm /N 2 /First " + header.length() + " /Filter /FlateDecode /Length "
                + objStm.length + ">>\nstream\n");
        out.write(objStm);
        write(out, "\nendstream\nendobj\n");

        int off5 = out.size();
        // Rows follow /W [1 2 1]: type, then a two-byte field, then a one-byte field. Object 0 is
        // the free entry with 255 in its last field. Objects 1, 4 and 5 are type 1 with a file
        // offset, and objects 2 and 3 are type 2, stored in object stream 4 at indexes 0 and 1.
        int[][] rows = {{0, 0, 255}, {1, off1, 0}, {2, 4, 0}, {2, 4, 1}, {1, off4, 0}, {1, off5, 0}};
        ByteArrayOutputStream xref = new ByteArrayOutputStream();
        byte[] prev = new byte[4];
        for (int[] r : rows) {
            // The middle field is big-endian in two bytes, so offsets must stay below 65536, which
            // this small file does.
            byte[] row = {(byte) r[0], (byte) (r[1] >> 8), (byte) r[1], (byte) r[2]};
            // Each row starts with PNG filter tag 2, the Up filter.
            xref.write(2);
            for (int i = 0; i < 4; i++) {
                // Up stores each byte minus the byte above it; write(int) keeps only the low 8
                // bits, so negative differences wrap modulo 256. prev starts at zero, so the first
                // row goes in unchanged.
                xref.write(row[i] - prev[i]);
            }
            prev = row;
        }
        byte[] xrefData = deflate(xref.toByteArray());
        // Predictor 12 selects PNG prediction with the Up filter, and Columns 4 gives the 1+2+1
        // bytes of each row.
        write(out, "5 0 obj\n<</Type /XRef /Size 6 /W [1 2 1] /Root 1 0 R /Filter /FlateDecode"
                + " /DecodeParms <</Predictor 12 /Columns 4>> /Length " + xrefData.length + ">>\nstream\n");
        out.write(xrefData);
        // startxref points at the xref stream object 5, from which the reader finds everything
        // else.
        write(out, "\nendstream\nendobj\nstartxref\n" + off5 + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        // ISO-8859-1 gives one byte per char, so s.length() is also the byte count.
        out.write(s.getBytes(StandardCharsets.ISO_8859_1), 0, s.length());
    }

    private static byte[] deflate(byte[] data) {
        Deflater d = new Deflater();
        d.setInput(data);
        d.finish();
        // The buffer leaves room beyond the input size for deflate's overhead on small or barely
        // compressible data; the byte count n returned by the single call trims the result.
        byte[] buf = new byte[data.length + 64];
        int n = d.deflate(buf);
        // end() releases the Deflater's native resources.
        d.end();
        return java.util.Arrays.copyOf(buf, n);
    }
}

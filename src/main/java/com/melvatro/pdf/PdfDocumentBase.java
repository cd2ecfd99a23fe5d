package com.melvatro.pdf;

import com.melvatro.InvalidPasswordException;
import com.melvatro.InvokeException;
import com.melvatro.PageSize;
import com.melvatro.pdf.parser.InvalidPdfFileFormatException;
import com.melvatro.pdf.parser.PasswordException;
import com.melvatro.pdf.parser.PdfDoc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * An abstract base class for PDF documents.
 */
public abstract class PdfDocumentBase {
    protected InputStream stream;
    protected URL url;
    protected byte[] bytes;
    protected String password;
    protected short debug;

    public PdfDoc pdf;

    /**
     * At most one of toMerge and overlay is ever set; append and overlay each refuse if either is
     * already set.
     */
    protected PdfDocumentBase toMerge;

    protected PdfDocumentBase overlay;
    /**
     * Used only to delete unselected source pages; the destination scope is what write passes on.
     */
    protected boolean[] overlaySrcScope;
    protected boolean[] overlayDestScope;
    protected int overlayOpacity;
    protected boolean underlayFlag;


    /**
     * A flag to indicate that the PDF instance has not been initialized by
     * parsing some source PDF.
     * <p/>
     * Such an instance is not re-read when it is assigned to another one.
     */
    protected boolean newDocument;

    /**
     * A flag if this doc has been reassigned (then it throws an exception on write())
     */
    protected boolean reassignedToAnotherDocument;

    protected PdfDocumentBase() {

    }

    public PdfDocumentBase(byte[] bytes, String password) throws InvokeException {
        if (bytes == null) throw new InvokeException("bytes is null");
        // Input shorter than 50 bytes is rejected before any parsing.
        if (bytes.length < 50) throw new InvokeException("bytes array size is too short to be a valid PDF");
        this.bytes = bytes;
        this.password = password;
    }

    public PdfDocumentBase(InputStream stream, String password) throws InvokeException {
        if (stream == null) throw new InvokeException("stream is null");
        this.stream = stream;
        this.password = password;
    }

    public PdfDocumentBase(URL url, String password) throws InvokeException {
        if (url == null) throw new InvokeException("URL is null");
        this.url = url;
        this.password = password;
    }

    /**
     * Perform this document write and close the stream.
     *
     * @param out an OutputStream
     * @throws IOException
     * @throws InvokeException
     */
    public void write(OutputStream out) throws IOException, InvokeException {
        write(out, null, -1);
    }

    /**
     * Perform this document write to a given stream and close the stream.
     * <p/>
     * If a document was appended or overlaid before, the combined document is written.
     *
     * @param out
     * @param userPwd password to apply; NULL for no-password mode
     * @param permissions
     * @throws IOException
     * @throws InvokeException
     * @throws InvalidPasswordException
     */
    public void write(OutputStream out, String userPwd, int permissions) throws IOException, InvokeException, InvalidPasswordException {

        // A document appended or overlaid into another can only be written through that other
        // document.
        if (reassignedToAnotherDocument)
            throw new InvokeException("Cannot write the document. The document objects are already assigned to another document.");
        readIfNeeded();

        // A pending merge is written before the overlay check; both cannot be set at once.
        if (toMerge != null) {
            // Fallback read with object offset 0, reached only when append skipped reading a new
            // document.
            if (toMerge.pdf == null)
                toMerge.read();
            // The output stream is closed after each write path, also when the write fails.
            try {
                pdf.write(out, toMerge.pdf, true, userPwd, permissions);
            } finally {
                out.close();
            }
            return;
        }

        if (overlay != null) {
            if (overlay.pdf == null)
                overlay.read();
            try {
                pdf.write(out, overlay.pdf, overlayDestScope, overlayOpacity, underlayFlag, userPwd, permissions);
            } finally {
                out.close();
            }
            return;
        }

        try {
            pdf.write(out, userPwd, permissions);
        } finally {
            out.close();
        }
    }

    /**
     * Merge another doc into this one.
     * <p/>
     * Cannot be called if this is overlay doc.
     * <p/>
     * Once added/merged, PDFBase document will be marked as 'reassigned'
     * and cannot be written individually any more.
     * only the 'dest' (resulting multi-document) one can be written which is this one.
     * <p/>
     * In order to merge more than 2 PDFs, write the dest doc to buffer and re-read it into document.
     *
     * @param toMerge
     * @throws IOException
     */
    public void append(PdfDocumentBase toMerge) throws IOException {
        // This document must be read first so getObjectCounter has a parsed PDF to query.
        readIfNeeded();
        if (overlay != null)
            throw new InvokeException("An attempt to combine a merge and an overlay call");
        if (this.toMerge != null)
            throw new InvokeException("An attempt to merge with more than one document. " +
                    "Write (i.e to byte array) and re-read the document to merge more");

        // Read with this document's object counter as offset, keeping its object numbers clear of
        // this document's. New documents are not re-read.
        if (!toMerge.isNewDocument())
            toMerge.read(getObjectCounter());
        // Marked so a direct write() on the merged document throws.
        toMerge.reassignedToAnotherDocument = true;
        this.toMerge = toMerge;
    }

    public void overlay(PdfDocumentBase anotherDoc, int opacity) throws IOException {
        overlay(anotherDoc, null, null, opacity, false);
    }

    public void overlay(PdfDocumentBase anotherDoc, String srcScope, String destScope, int opacity) throws IOException {
        overlay(anotherDoc, srcScope, destScope, opacity, false);
    }

    public void underlay(PdfDocumentBase anotherDoc, int opacity) throws IOException {
        overlay(anotherDoc, null, null, opacity, true);
    }

    public void underlay(PdfDocumentBase anotherDoc, String srcScope, String destScope, int opacity) throws IOException {
        overlay(anotherDoc, srcScope, destScope, opacity, true);
    }

    private void overlay(PdfDocumentBase anotherDoc, String srcScope, String destScope, int opacity, boolean underlay) throws IOException {
        readIfNeeded();
        if (toMerge != null)
            throw new InvokeException("An attempt to combine a merge and an overlay call");
        if (overlay != null)
            throw new InvokeException("An attempt to overlay with more than one document. " +
                    "Write (i.e to byte array) and re-read the document to overlay more");
        // Destination scope is computed against this document's page count; source scope below,
        // against the other document's count.
        overlayDestScope = computeScope(destScope, getNumberOfPages());
        // Read with an offset before its page count is taken, so getNumberOfPages does not trigger
        // a read at offset 0.
        if (!anotherDoc.isNewDocument())
            anotherDoc.read(getObjectCounter());
        overlaySrcScope = computeScope(srcScope, anotherDoc.getNumberOfPages());

        // Deleting from the end keeps the 1-based numbers of earlier pages valid. Scope [T,F,F]
        // deletes page 3, then page 2.
        for (int i = overlaySrcScope.length - 1; i >= 0; --i) {
            if (!overlaySrcScope[i])
                anotherDoc.deletePage(i + 1);
        }

        anotherDoc.reassignedToAnotherDocument = true;
        overlay = anotherDoc;
        underlayFlag = underlay;
        // Clamped to 0..255: -1 gives 255, 300 gives 255, 128 stays 128.
        overlayOpacity = (opacity < 0) ? 0xFF : Math.min(opacity, 0xFF);
    }


    private boolean isNewDocument() {
        return newDocument;
    }


    /**
     * This will read the document if needed
     *
     * @throws IOException
     * @throws InvokeException
     * @throws InvalidPasswordException
     */
    protected void readIfNeeded() throws IOException, InvalidPasswordException {
        // A password failure is rethrown as InvalidPasswordException.
        if (pdf == null) {
            try {
                read();
            } catch (PasswordException e) {
                throw new InvalidPasswordException(e.getMessage());
            }
        }

        // Catches a read that returns without setting pdf.
        if (pdf == null)
            throw new InvokeException("cannot read PDF");
    }


    /**
     * @return number of pages in the PDF
     * @throws IOException
     * @throws InvokeException
     * @throws InvalidPasswordException
     */
    public int getNumberOfPages() throws IOException, InvalidPasswordException {
        readIfNeeded();

        int merged = 0;
        // Pages of a pending merge are counted too.
        if (toMerge != null)
            merged = toMerge.getNumberOfPages();
        return pdf.getNumPages() + merged;
    }

    /**
     * @return permissions integer value.
     * @throws IOException
     * @throws InvokeException
     * @throws InvalidPasswordException
     */
    public int getPermissions() throws IOException, InvalidPasswordException {
        readIfNeeded();
        return pdf.getPermissions();
    }


    /**
     * Returns the document title.
     *
     * @return the title or NULL
     * @throws IOException
     * @throws InvokeException
     * @throws InvalidPasswordException
     */
    public String getTitle() throws IOException, InvalidPasswordException {
        readIfNeeded();
        return pdf.getInfo("Title");
    }

    /**
     * Sets the document title.
     *
     * @param title the title
     * @throws IOException
     * @throws InvokeException
     * @throws InvalidPasswordException
     */
    public void setTitle(String title) throws IOException, InvalidPasswordException {
        readIfNeeded();
        pdf.setInfo("Title", title);
    }

    public String getAuthor() throws IOException, InvalidPasswordException {
        readIfNeeded();
        return pdf.getInfo("Author");
    }

    public void setAuthor(String value) throws IOException {
        readIfNeeded();
        pdf.setInfo("Author", value);
    }

    public String getPdfFormatVersion() throws IOException, InvalidPasswordException {
        readIfNeeded();
        return pdf.getPdfFormatVersion();
    }

    public String getMetadata() throws IOException, InvalidPasswordException {
        readIfNeeded();
        return pdf.getMetadata();
    }

    public String getCreationDate() throws IOException, InvalidPasswordException {
        readIfNeeded();
        return pdf.getInfo("CreationDate");
    }

    public String dumpOutlines() throws IOException, InvalidPasswordException {
        readIfNeeded();
        return pdf.dumpOutlines();
    }

    public String getKeywords() throws IOException, InvalidPasswordException {
        readIfNeeded();
        return pdf.getInfo("Keywords");
    }

    public void setKeywords(String value) throws IOException, InvalidPasswordException {
        readIfNeeded();
        pdf.setInfo("Keywords", value);
    }

    public String getCreator() throws IOException, InvalidPasswordException {
        readIfNeeded();
        return pdf.getInfo("Creator");
    }

    public void setCreator(String value) throws IOException, InvalidPasswordException {
        readIfNeeded();
        pdf.setInfo("Creator", value);
    }

    public String getProducer() throws IOException, InvalidPasswordException {
        readIfNeeded();
        return pdf.getInfo("Producer");
    }

    public String getSubject() throws IOException, InvalidPasswordException {
        readIfNeeded();
        return pdf.getInfo("Subject");
    }

    public void setSubject(String value) throws IOException, InvalidPasswordException {
        readIfNeeded();
        pdf.setInfo("Subject", value);
    }

    public void setModDate() throws IOException, InvalidPasswordException {
        readIfNeeded();
        pdf.setModDate();
    }

    public String getModDate() throws IOException, InvalidPasswordException {
        readIfNeeded();
        return pdf.getInfo("ModDate");
    }

    public PageSize getPageSize(int pageIndex) throws InvalidPasswordException, IOException {

        PageSize result = null;
        try {
            readIfNeeded();
            float width = 0;
            float height = 0;

            // CropBox takes precedence over MediaBox. A box is [x0, y0, x1, y1], so [0,0,612,792]
            // gives 612 by 792.
            float[] cropBox = getPageBox(pageIndex, "CropBox");
            if (cropBox != null) {
                width = cropBox[2] - cropBox[0];
                height = cropBox[3] - cropBox[1];
            } else {
                float[] mediaBox = getPageBox(pageIndex, "MediaBox");
                if (mediaBox != null) {
                    width = mediaBox[2] - mediaBox[0];
                    height = mediaBox[3] - mediaBox[1];
                }
            }
            // Returns null when neither box exists, when a size is not positive, or on a format
            // error.
            if (width > 0 && height > 0) {
                result = new PageSize(width, height);
            }
        } catch (InvalidPdfFileFormatException e) {
            e.printStackTrace();
        }
        return result;
    }

    public float[] getPageBox(int pageIndex, String boxName) throws InvalidPasswordException, IOException {
        float result[] = null;
        try {
            readIfNeeded();
            // Page index is 1-based here and converted to 0-based for PdfDoc.
            result = pdf.getPageBox(pageIndex - 1, boxName);
        } catch (InvalidPdfFileFormatException e) {
            result = null;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Read the doc assigned.
     *
     * @throws IOException
     * @throws InvokeException
     * @throws InvalidPasswordException
     */
    public void read() throws IOException, InvokeException, InvalidPasswordException {
        // Offset 0 means object numbers are kept as stored in the source.
        read(0);
    }

    protected abstract void read(int objectNumberOffset) throws IOException, InvalidPasswordException;

    protected int getObjectCounter() {
        return pdf.getObjectCounter();
    }

    /**
     * @param pageIndex
     * @return page content stream as a String
     * @throws InvalidPasswordException
     * @throws IOException
     */
    public String getPageContent(int pageIndex) throws InvalidPasswordException, IOException {

        String result = null;
        try {
            readIfNeeded();
            // The index is passed to PdfDoc unchanged, unlike getPageBox, which subtracts 1.
            result = pdf.getPageContent(pageIndex);
        } catch (InvalidPdfFileFormatException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Delete a page of the pdf.
     *
     * @param pageNumber - page number to delete
     * @return int - the value returned by the underlying PDF document
     * @throws InvokeException if this pdf is a merged document
     * @throws IOException
     * @throws InvalidPasswordException
     */
    public int deletePage(int pageNumber) throws InvalidPasswordException, IOException {

        readIfNeeded();
        // Refused while a merge is pending, because the page belongs to only one of the two
        // documents.
        if (toMerge != null) {
            throw new InvokeException("Cannot delete pages in a merged document." +
                    " Write and re-read the document or delete the corresponging pages in the original PDFs before a merge");
        }

        return pdf.deletePage(pageNumber);
    }


    /**
     * Compute a PDF scope directive to an array of booleans.
     * <p/>
     * Examples of scope directives are:
     * <p/>
     * 1        = an only page
     * 2-12     = a range of pages
     * 7+       = pages from this number to the end
     * odd      = only odd pages
     * even     = only even pages
     * last     = only last page
     * skiplast = all pages but last
     * <p/>
     * Multiple directives can be separated by a comma
     *
     * @param scopeDirective
     * @param pageNum
     * @return array of booleans size=pageNum
     */
    public static boolean[] computeScope(final String scopeDirective, int pageNum) {
        // Index i stands for page i+1. A null or blank directive selects every page.
        boolean[] result = new boolean[pageNum];
        if (scopeDirective == null || "".equals(scopeDirective.trim())) {
            for (int i = 0; i < pageNum; ++i) result[i] = true;
            return result;
        }

        boolean pageRangeDefined = false;

        StringTokenizer st = new StringTokenizer(scopeDirective, ",");
        while (st.hasMoreTokens()) {
            String tok = st.nextToken().trim();
            // Mask directives are applied in the second pass only.
            if ("odd".equalsIgnoreCase(tok) || "even".equalsIgnoreCase(tok) ||
                    "skiplast".equalsIgnoreCase(tok) || "last".equalsIgnoreCase(tok))
                continue;

            int pageFrom = 0;
            int pageTo = 0;

            int ind = -1;
            // A '-' must follow at least one character to count as a range.
            if ((ind = tok.indexOf('-')) > 0) {
                try {
                    String left = tok.substring(0, ind);
                    String right = tok.substring(ind + 1);
                    // "2-12" gives pageFrom 1 and pageTo 12, selecting indices 1..11 (pages 2 to
                    // 12), clipped to pageNum. "5-3" selects nothing but still counts as a defined
                    // range.
                    pageFrom = Integer.parseInt(left) - 1;
                    pageTo = Integer.parseInt(right);
                    if (pageFrom < 0) {
                        System.out.println("ERROR: Invalid scope directive defined: " + tok);
                        continue;
                    }

                    for (int i = pageFrom; i < pageNum && i < pageTo; ++i)
                        result[i] = true;
                    pageRangeDefined = true;
                } catch (NumberFormatException e) {
                    // Unparseable tokens are logged and ignored; later tokens are still processed.
                    System.out.println("ERROR: Invalid scope directive defined: " + tok);
                }
            } else if (tok.endsWith("+")) {
                try {
                    String left = tok.substring(0, tok.length() - 1);
                    pageFrom = Integer.parseInt(left) - 1;
                    if (pageFrom < 0) {
                        System.out.println("ERROR: Invalid scope directive defined: " + tok);
                        continue;
                    }
                    for (int i = pageFrom; i < pageNum; ++i)
                        result[i] = true;
                    pageRangeDefined = true;
                } catch (NumberFormatException e) {
                    System.out.println("ERROR: Invalid scope directive defined: " + tok);
                }
            } else {
                try {
                    pageFrom = Integer.parseInt(tok) - 1;
                    if (pageFrom < 0) {
                        System.out.println("ERROR: Invalid scope directive defined: " + tok);
                        continue;
                    }
                    // A page beyond the count stops parsing and returns at once, so later tokens
                    // and the masks are not applied.
                    if (pageFrom < result.length) {
                        result[pageFrom] = true;
                        pageRangeDefined = true;
                    } else {
                        System.out.println("ERROR: invalid scope: pageFrom=" + pageFrom + " >= total=" + result.length);
                        return result;
                    }
                } catch (NumberFormatException e) {
                    System.out.println("ERROR: Invalid scope directive defined: " + tok);
                }
            }
        }

        // if page range is defined, other values show be removed from the scope
        //   otherwise if no page limiting directives, only the mask directives
        //    need to be checked

        if (!pageRangeDefined) {
            for (int i = 0; i < pageNum; ++i)
                result[i] = true;
        }

        st = new StringTokenizer(scopeDirective, ",");
        while (st.hasMoreTokens()) {
            String tok = st.nextToken().trim();

            if ("odd".equalsIgnoreCase(tok)) {
                // "odd" clears odd indices, keeping pages 1, 3, 5 and so on.
                for (int i = 0; i < pageNum; ++i)
                    if ((i % 2) != 0) result[i] = false;
            }

            if ("even".equalsIgnoreCase(tok)) {
                // "even" keeps pages 2, 4, 6 and so on.
                for (int i = 0; i < pageNum; ++i)
                    if ((i % 2) == 0) result[i] = false;
            }

            // Masks combine with the range: "2-4,odd" on 6 pages keeps only page 3.
            if ("last".equalsIgnoreCase(tok)) {
                for (int i = 0; i < pageNum - 1; ++i)
                    result[i] = false;
            }

            if ("skiplast".equalsIgnoreCase(tok)) {
                result[pageNum - 1] = false;
            }
        }

        return result;
    }
}

package com.melvatro.html.doc.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.Test;
import org.wellarel.melvatro.MELVATRO;

/**
 * Column widths of automatic-layout tables, read back from where the cells' text starts.
 */
class AutoTableLayoutRenderTest {

    /** The x position of the first character of every word in the rendered PDF. */
    private static Map<String, Float> render(String body) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        new MELVATRO().render(new StringReader("<html><body>" + body + "</body></html>"), pdf);
        Map<String, Float> xs = new HashMap<>();
        try (PDDocument doc = PDDocument.load(pdf.toByteArray())) {
            new PDFTextStripper() {
                @Override
                protected void writeString(String text, List<TextPosition> positions) {
                    xs.put(text.trim(), positions.get(0).getXDirAdj());
                }
            }.getText(doc);
        }
        return xs;
    }

    @Test
    void percentageAndFixedCellsSetTheirColumnsWidth() throws IOException {
        Map<String, Float> x = render(
                "<table style='width:400px'><tr><td style='width:25%'>A1</td><td>B1</td></tr></table>"
                + "<table style='width:400px'><tr><td style='width:50%'>A2</td><td>B2</td></tr></table>"
                + "<table style='width:400px'><tr><td style='width:75%'>A3</td><td>B3</td></tr></table>"
                + "<table style='width:400px'><tr><td style='width:100px'>A4</td><td>B4</td><td style='width:100px'>C4</td></tr></table>");
        float quarter = x.get("B2") - x.get("B1");
        assertTrue(quarter > 10, x.toString());
        // the first column grows by the same step from 25% to 50% to 75%
        assertEquals(quarter, x.get("B3") - x.get("B2"), 2f, x.toString());
        assertEquals(x.get("A1"), x.get("A3"), 0.5f);
        // the auto column between two fixed ones takes the rest of the table: 400 - 200 - spacing
        float fixedColumn = x.get("B4") - x.get("A4");
        assertTrue(x.get("C4") - x.get("B4") > fixedColumn, x.toString());
        // a fixed 100px column is as wide as a 25% column of the 400px table, less the spacings
        assertEquals(quarter, fixedColumn, quarter / 10, x.toString());
    }
}

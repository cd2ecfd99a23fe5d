package org.wellarel.melvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RenderTest {

	@Test
	void htmlWithHeadingParagraphTableAndImageBecomesOnePdfPage(@TempDir Path dir) throws Exception {
		BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, 40, 20);
		g.dispose();
		ImageIO.write(img, "png", new File(dir.toFile(), "logo.png"));

		String html = "<html><head><title>Report</title><style>p.note { color: red; font-size: 14pt }</style></head>"
				+ "<body><h1>Quarterly Report</h1><p class='note'>Sales grew this quarter.</p>"
				+ "<table border='1'><tr><td>North</td><td>1200</td></tr><tr><td>South</td><td>1350</td></tr></table>"
				+ "<img src='logo.png' width='40' height='20'></body></html>";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new MELVATRO().render(new StringReader(html), out, dir.toUri().toURL());

		try (PDDocument pdf = PDDocument.load(out.toByteArray())) {
			assertEquals(1, pdf.getNumberOfPages());
			String text = new PDFTextStripper().getText(pdf);
			assertTrue(text.contains("Quarterly Report"), text);
			assertTrue(text.contains("Sales grew this quarter."), text);
			assertTrue(text.contains("North") && text.contains("1350"), text);
			boolean evaluationMark = false;
			for (PDAnnotation a : pdf.getPage(0).getAnnotations()) {
				evaluationMark |= "Watermark".equals(a.getSubtype());
			}
			assertTrue(evaluationMark, "the unlicensed output carries the evaluation watermark");
			assertEquals("Report", pdf.getDocumentInformation().getTitle());
			PDResources res = pdf.getPage(0).getResources();
			boolean image = false;
			for (COSName name : res.getXObjectNames()) {
				image |= res.getXObject(name) instanceof PDImageXObject;
			}
			assertTrue(image, "the image is embedded");
		}
	}
}

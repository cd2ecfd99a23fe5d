/*
 * Runs the command-line converter in-process on a temporary HTML file and checks that it writes a
 * one-page PDF containing the text. It then checks that each of three bad calls raises
 * Pd4CmdException: a single argument, a third argument that is not a number, and an input file
 * that does not exist.
 */
package com.melvatro.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Pd4CmdTest {

	@Test
	void turnsAFileIntoAPdfAndRejectsBadArguments(@TempDir Path dir) throws Exception {
		File html = dir.resolve("in.html").toFile();
		Files.write(html.toPath(), "<html><body><p>Hello from the command line</p></body></html>".getBytes("UTF-8"));
		File pdf = dir.resolve("out.pdf").toFile();
		// The arguments are the input path, the output path and a number, here 800.
		Pd4Cmd.run(new String[] {html.getPath(), pdf.getPath(), "800"});
		try (PDDocument doc = PDDocument.load(pdf)) {
			assertEquals(1, doc.getNumberOfPages());
			assertTrue(new PDFTextStripper().getText(doc).contains("Hello from the command line"));
		}
		assertThrows(Pd4CmdException.class, () -> Pd4Cmd.run(new String[] {html.getPath()}));
		assertThrows(Pd4CmdException.class, () -> Pd4Cmd.run(new String[] {html.getPath(), pdf.getPath(), "wide"}));
		assertThrows(Pd4CmdException.class, () -> Pd4Cmd.run(new String[] {"missing.html", pdf.getPath()}));
	}
}

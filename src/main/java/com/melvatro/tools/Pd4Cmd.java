package com.melvatro.tools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.wellarel.melvatro.MELVATRO;

/**
 * Command line converter: renders an HTML file or URL into an output file.
 * <p>
 * Usage: <code>Pd4Cmd &lt;html file or URL&gt; &lt;output file&gt; [html width] [output format]</code>
 * where the format is one of pdf, pdfa, rtf, rtfwmf, docx, png24, png8, tiff.
 */
public class Pd4Cmd {

	public static void main(String[] args) throws Exception {
		try {
			run(args);
		} catch (Pd4CmdException e) {
			System.err.println(e.getMessage());
			System.err.println("usage: Pd4Cmd <html file or URL> <output file> [html width] [output format]");
			System.exit(1);
		}
	}

	static void run(String[] args) throws Exception {
		if (args.length < 2 || args.length > 4) {
			throw new Pd4CmdException("wrong number of arguments");
		}
		URL url = toUrl(args[0]);
		MELVATRO converter = new MELVATRO();
		if (args.length > 2) {
			try {
				converter.setHtmlWidth(Integer.parseInt(args[2]));
			} catch (NumberFormatException e) {
				throw new Pd4CmdException("html width is not a number: " + args[2]);
			}
		}
		if (args.length > 3) {
			converter.outputFormat(args[3]);
		}
		OutputStream out = new BufferedOutputStream(new FileOutputStream(args[1]));
		try {
			converter.render(url, out);
		} finally {
			out.close();
		}
	}

	private static URL toUrl(String source) throws Pd4CmdException {
		try {
			if (source.indexOf("://") > 0 || source.startsWith("file:")) {
				return new URL(source);
			}
			File file = new File(source);
			if (!file.isFile()) {
				throw new Pd4CmdException("no such file: " + source);
			}
			return file.toURI().toURL();
		} catch (MalformedURLException e) {
			throw new Pd4CmdException("bad URL: " + source);
		}
	}
}

package com.melvatro.pdf.parser;

/**
 * The PDF data breaks the file format so that it cannot be read.
 */
public class InvalidPdfFileFormatException extends RuntimeException {

    public InvalidPdfFileFormatException(String message) {
        super(message);
    }
}

/*
 * Carries the encoding name given at construction, readable through getEncoding.
 */
package org.wellarel.html.doc;

public class Document {

    private String encoding;

    public Document(String encoding) {

        this.encoding = encoding;
    }

    public String getEncoding() {
        return encoding;
    }
}

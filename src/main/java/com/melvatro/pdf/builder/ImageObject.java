/*
 * Empty marker interface shared by the image stream object classes.
 */
package com.melvatro.pdf.builder;

public interface ImageObject {

}

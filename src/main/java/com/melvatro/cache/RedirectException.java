/*
 * IOException that carries a redirect's target URL in its public url field.
 */
package com.melvatro.cache;

import java.io.IOException;

public class RedirectException extends IOException {
    public String url;

    public RedirectException(String url) {
        this.url = url;
    }
}

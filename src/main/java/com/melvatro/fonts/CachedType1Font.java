/*
 * A cache entry for a Type 1 font known only by face, style and family, with no URI and no bytes.
 * It reports itself as present, cached and never expiring, and its stream, load, save and cleanup
 * hooks do nothing.
 */
package com.melvatro.fonts;

import com.melvatro.cache.CachedItem;
import com.melvatro.cache.FileCache;

import java.io.BufferedInputStream;

public class CachedType1Font extends CachedItem {
  /**
   * CachedFontMetrics.initMetrics compares an item's mime against this constant and then skips
   * building an AWT font.
   */
  public final static String X_FONT_TYPE1 = "application/x-font-type1";
  public String face;
  public int style;
  FontCache.Family family;

  public CachedType1Font(String face, int style, FontCache.Family family, FileCache cache) {
    super(cache.getLogLevel(), "CACHED T1 ITEM");
    // With no URI, initMetrics logs an error and loads no TrueType data for this item.
    this.uri = null;
    this.face = face;
    this.style = style;
    this.mime = X_FONT_TYPE1;
    this.encoding = "ISO8859_1";
    this.family = family;
  }

  public BufferedInputStream getStream() {
    return null;
  }

  public boolean expiresInCache() {
    return false;
  }

  public boolean exists(FileCache cache) {
    return true;
  }

  public byte[] getBytes(FileCache cache) {
    return null;
  }

  public byte[] getBytes(FileCache cache, boolean forceLocalTmp) {
    return null;
  }

  public boolean notFound(FileCache cache) {
    return false;
  }

  public boolean isInCache() {
    return true;
  }

  public boolean isDirectory() {
    return false;
  }

  public boolean isExpired() {
    return false;
  }

  public void cleanup(){
  }

  protected void saveLocally(FileCache fileCache) {
  }

  protected void readBytes(FileCache fileCache) {
  }
}

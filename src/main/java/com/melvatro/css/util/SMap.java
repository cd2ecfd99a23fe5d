/*
 * A Hashtable subtype that adds no members, only a distinct type.
 */
package com.melvatro.css.util;

import java.util.Hashtable;

public class SMap extends Hashtable {
}

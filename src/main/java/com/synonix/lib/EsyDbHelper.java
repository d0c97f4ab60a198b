/*
 * An empty class with no fields or methods.
 */
package com.synonix.lib;

public class EsyDbHelper {
}

/*
 * Declares the default language and app channel an application supplies.
 */
package com.synonix.lib;

public interface EsyAppDelegate {
    String getDefaultLanguage();
    String getAppChannel();
}

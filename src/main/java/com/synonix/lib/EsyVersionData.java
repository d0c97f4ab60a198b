/*
 * Holds version details read from JSON; Jackson skips any property without a matching field.
 */
package com.synonix.lib;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EsyVersionData {

    public int versionCode; 
    public String url; 
    public long size; 
    public String[] deviceIdArray;
    
}

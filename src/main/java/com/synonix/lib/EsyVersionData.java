package com.synonix.lib;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One entry of the version list: the version, where its APK lies and the devices it is meant for.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EsyVersionData {
    public int versionCode;
    public String url;
    public String[] deviceIdArray = new String[0];
}

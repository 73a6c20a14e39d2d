package com.normezo.sdk;

import java.util.Map;

import org.json.JSONObject;

/**
 * A URL is scheme + host + path, so path must begin with any separator it needs after host.
 */
abstract class Request {
    private byte type;
    protected String path;
    protected boolean forceHttp;
    protected boolean forceHttps;
    protected String host;
    protected boolean enabled;
    private Map<String,Object> params;

    public Request(final byte type, final String host, final String path) {
        this.type = type;
        this.path = path;
        forceHttp = false;
        forceHttps = false;
        this.host = host;
        this.enabled = true;
    }

    byte getType() {
        return type;
    }

    protected void setParams(Map<String,Object> params) {
        this.params = params;
    }

    void setForceHttp(boolean forceHttp) {
        this.forceHttp = forceHttp;
    }

    String getUrl() {
        return new StringBuilder(buildBaseUrl()).append(host).append(path).toString();
    }

    void setForceHttps(boolean forceHttps) {
        this.forceHttps = forceHttps;
    }

    protected String buildBaseUrl() {
        String scheme = (forceHttps || NormeZoCore.getInstance().getConfiguration2().isUseHttps()) ? "https://" : "http://";

        // forceHttp wins over any https setting
        if (forceHttp) {
            scheme = "http://";
        }

        return scheme;
    }

    byte[] getBody() {
        // Null or empty params give no body, so a POST goes out without an entity. The bytes use
        // the platform default charset.
        if(params == null || params.isEmpty()) return null;

        return new JSONObject(params).toString().getBytes();
    }

    boolean isEnabled() {
        return enabled;
    }
}

package com.normezo.sdk;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

/**
 * A URL is scheme + host + path, so path must begin with any separator it needs after host.
 */
abstract class Request {
    /**
     * The setting that points the SDK's server requests and page images at another server
     * (host[:port]), such as a stand-in on this machine: a preference of the SDK's preferences
     * file. Unset, they go to the SDK's own hosts.
     */
    static final String HOST_SETTING = "NormeZoServerHost";

    private static final String SDK_HOST = "api.sdk.example";
    private static final String IMAGES_HOST = "res.sdk.example";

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
        String scheme = (forceHttps || NormeZoCore.getInstance().getConfiguration().isUseHttps()) ? "https://" : "http://";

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

    /**
     * The host of the SDK's server: the host setting, or the SDK's own host.
     */
    static String serverHost() {
        String host = hostSetting();
        return host.length() == 0 ? SDK_HOST : host;
    }

    /**
     * A page image's URL on the SDK's image host, sent to the host setting when it is given.
     */
    static String imageUrl(String url) {
        String host = hostSetting();
        return host.length() == 0 ? url : url.replace("://" + IMAGES_HOST + "/", "://" + host + "/");
    }

    private static String hostSetting() {
        WeakReference<Context> contextRef = NormeZoCore.getInstance().getContextRef();
        Context context = contextRef == null ? null : contextRef.get();
        return context == null ? "" : context.getSharedPreferences("NormeZoSharedPreferences", Context.MODE_PRIVATE)
                .getString(HOST_SETTING, "");
    }
}

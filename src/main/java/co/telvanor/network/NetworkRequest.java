/*
 * Holds one request for storing in RequestDatabase and resending. It is either a JSON POST (url
 * and body) or, when fileUpload is set, a file upload described by file name, output name, uId and
 * formatted date. id is the table row id and is set only when a row is read back.
 */
package co.telvanor.network;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkRequest {
    private String url;
    /**
     * Round-trips through the attempts column and is copied onto resent requests.
     */
    private int attempts = 0;
    private int id;
    private JSONObject body;
    private boolean retryable = true;
    private String fileName;
    private String outputFileName;
    private String uId;
    private String formattedDate;
    private boolean fileUpload = false;

    /**
     * Empty strings and an empty JSON body give insertRequest values to write for a JSON request;
     * formattedDate stays null.
     */
    public NetworkRequest() {
        url = "";
        body = new JSONObject();
        fileName = "";
        outputFileName = "";
        uId = "";
    }

    /**
     * Leaves the file fields null and fileUpload false.
     */
    public NetworkRequest(String url, JSONObject body, boolean retryable) {
        this.url = url;
        this.body = body;
        this.retryable = retryable;
    }

    public JSONObject getBody() {
        return body;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setBody(JSONObject body) {
        this.body = body;
    }

    /**
     * Text that is not valid JSON leaves body null after printing the stack trace.
     */
    public void setBodyFromString(String body) {
        try {
            this.body = new JSONObject(body);
        } catch (JSONException e) {
            e.printStackTrace();
            this.body = null;
        }
    }

    public void setFileUpload(boolean fileUpload) {
        this.fileUpload = fileUpload;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public int getId() {
        return id;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getAttempts() {
        return attempts;
    }

    public void setOutputFileName(String outputFileName) {
        this.outputFileName = outputFileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setUId(String uId) {
        this.uId = uId;
    }

    public String getOutputFileName() {
        return outputFileName;
    }

    public void setFormattedDate(String formattedDate) {
        this.formattedDate = formattedDate;
    }

    public String getUId() {
        return uId;
    }

    public String getFormattedDate() {
        return formattedDate;
    }

    public boolean isFileUpload() {
        return fileUpload;
    }
}

// Stand-in for the Talrotix client library's connection base (the real library cannot be had
// here). Every call is a JSON POST to the server's endpoint of the same name; the server answers
// {"status": "OK" or "ERROR", "message": ..., "data": ...}.
package com.gpudb;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class GPUdbBase {
    public enum HASynchronicityMode { NONE }

    public static class Options {
        private String username;
        private String password;
        /**
         * useSnappy and disableAutoDiscovery are stored but never read in this stub, so requests
         * go uncompressed and the cluster is never looked up. The library acts on both settings.
         */
        private boolean useSnappy;
        private boolean disableAutoDiscovery;

        public Options setUsername(String value) {
            this.username = value;
            return this;
        }

        public Options setPassword(String value) {
            this.password = value;
            return this;
        }

        public Options setUseSnappy(boolean value) {
            this.useSnappy = value;
            return this;
        }

        public Options setDisableAutoDiscovery(boolean value) {
            this.disableAutoDiscovery = value;
            return this;
        }
    }

    /** An error that the server reported for a request. */
    public static class SubmitException extends GPUdbException {
        public SubmitException(String message) {
            super(message);
        }
    }

    private final String url;
    private final Options options;
    private HASynchronicityMode haSyncMode = HASynchronicityMode.NONE;

    protected GPUdbBase(String url, Options options) throws GPUdbException {
        if (url == null || url.isEmpty()) {
            throw new GPUdbException("No URL given");
        }
        this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.options = (options == null) ? new Options() : options;
    }

    public String getURL() {
        return url;
    }

    /**
     * The mode is only stored here, and no request ever carries it.
     */
    public void setHASyncMode(HASynchronicityMode mode) {
        this.haSyncMode = mode;
    }

    /** Posts the request as JSON to the endpoint and maps the response's data to the class. */
    public <T> T submitRequest(String endpoint, Object request, Class<T> responseClass) throws GPUdbException {
        JsonNode reply;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url + endpoint).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            if (options.username != null && !options.username.isEmpty()) {
                String credentials = options.username + ":" + (options.password == null ? "" : options.password);
                conn.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            try (OutputStream out = conn.getOutputStream()) {
                Json.MAPPER.writeValue(out, request);
            }
            try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                reply = Json.MAPPER.readTree(in);
            }
        } catch (Exception e) {
            throw new GPUdbException("Connection to " + url + endpoint + " failed: " + e.getMessage(), e);
        }
        if (reply == null || !"OK".equals(reply.path("status").asText())) {
            throw new SubmitException(reply == null ? "Empty response from " + url + endpoint
                                                    : reply.path("message").asText());
        }
        try {
            return Json.MAPPER.treeToValue(reply.get("data"), responseClass);
        } catch (Exception e) {
            throw new GPUdbException("Unreadable response from " + url + endpoint + ": " + e.getMessage(), e);
        }
    }
}

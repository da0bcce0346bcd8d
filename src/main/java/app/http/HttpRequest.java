/*
 * Holds one request's method, relative url, header map and parameter map. The constructor keeps
 * references to the maps it is given, so later changes to them show through.
 */
package app.http;

import java.util.HashMap;

/**
 * Fields are package-visible and mutable. RequestTask may replace params.
 */
public class HttpRequest {

    HttpMethod method = null;
    String url = null;
    HashMap<String, String> headers = null;
    HashMap<String, String> params = null;

    public HttpRequest(HttpMethod method, String url, HashMap<String, String> headers, HashMap<String, String> params) {

        this.method = method;
        this.url = url;
        this.headers = headers;
        this.params = params;
    }
}

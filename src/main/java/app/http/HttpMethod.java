/*
 * Lists the HTTP verbs that requests hand to HttpUtil.request.
 */
package app.http;

public enum HttpMethod {
	GET,
	POST,
	PUT,
	DELETE
}

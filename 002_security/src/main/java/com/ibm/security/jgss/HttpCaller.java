/*
 * A caller kind labelled HTTP_CLIENT that also carries the HttpCallerInfo it was made with,
 * returned by info().
 */
package com.ibm.security.jgss;

import sun.net.www.protocol.http.HttpCallerInfo;

/**
 * The HTTP client doing Negotiate authentication.
 */
public class HttpCaller extends GSSCaller {
	private final HttpCallerInfo info;

	public HttpCaller(HttpCallerInfo info) {
		super("HTTP_CLIENT");
		this.info = info;
	}

	public HttpCallerInfo info() {
		return info;
	}
}

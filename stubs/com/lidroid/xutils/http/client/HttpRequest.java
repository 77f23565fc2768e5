// Stand-in for xUtils' request description: only its HTTP methods are used.
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		GET, POST
	}
}

/*
 * Contract for sending a request to a URL, with or without string parameters, reporting back
 * through a TaskHandler.
 */
package com.ixrario.http;

import java.util.Map;

public interface Request {
    public void request(final String url, final TaskHandler taskHandler);

    public void request(final String url, final Map<String, String> params, final TaskHandler taskHandler);
}

/*
 * Response handler whose result is the raw body stream, returned without parsing.
 */
package com.ixrario.http;

import java.io.InputStream;

public abstract class InputStreamTaskHandler extends TaskHandler<InputStream> {
    @Override
    public InputStream parseResult(InputStream body) {
        return body;
    }
}

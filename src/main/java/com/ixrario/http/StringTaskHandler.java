/*
 * A TaskHandler whose parseResult reads the whole stream into memory and decodes it as UTF-8 text.
 */
package com.ixrario.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Hands the body to onSuccess as UTF-8 text, unchanged (a trailing newline stays).
 */
public abstract class StringTaskHandler extends TaskHandler<String> {
    @Override
    public String parseResult(InputStream body) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = body.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            // The override declares no checked exception, so a read failure escapes as
            // UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }
}

/*
 * Request callbacks: parseResult turns a response body into T, which onSuccess receives, while
 * onNetError and onFail report failures without a value.
 */
package com.ixrario.http;

import java.io.InputStream;

public abstract class TaskHandler<T> {
    public abstract void onSuccess(T t);

    public abstract void onNetError();

    public abstract void onFail();

    public abstract T parseResult(InputStream body);
}

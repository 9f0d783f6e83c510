/*
 * Unchecked exception that keeps its own message field and returns it from getMessage.
 */
package com.ixrario.http;

public class MyException extends RuntimeException {
    String message;

    public MyException(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}

package com.dradenia.utils;

/**
 * Carries a checked exception through code that may only throw unchecked ones.
 */
public class ExceptionAdapter extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ExceptionAdapter(Exception e) {
        super(e);
    }
}

package com.zenratro.secnotes.security.lockpattern.util;

/**
 * Exception where encrypter is invalid.
 *
 */
public class InvalidEncrypterException extends RuntimeException {

    /**
     * A fixed serialVersionUID keeps serialized instances compatible when this class changes.
     */
    private static final long serialVersionUID = -1709666714042537187L;

}

/*
 * Stand-in for the ESC/POS printer library (not served by any registry): only the members the
 * xdmapi code calls.
 */
package com.dantsu.escposprinter.exceptions;

public class EscPosEncodingException extends Exception {
    public EscPosEncodingException(String errorMessage) {
        super(errorMessage);
    }
}

/*
 * Stand-in for the ESC/POS printer library (not served by any registry): only the members the
 * xdmapi code calls.
 */
package com.dantsu.escposprinter.exceptions;

public class EscPosBarcodeException extends Exception {
    public EscPosBarcodeException(String errorMessage) {
        super(errorMessage);
    }
}

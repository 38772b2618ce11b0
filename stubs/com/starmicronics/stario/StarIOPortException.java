/*
 * Stand-in for the StarIO SDK's StarIOPortException: what a Star printer port throws when it
 * cannot open, talk to or hear from the printer.
 */
package com.starmicronics.stario;

public class StarIOPortException extends Exception {

    public StarIOPortException(String message) {
        super(message);
    }
}

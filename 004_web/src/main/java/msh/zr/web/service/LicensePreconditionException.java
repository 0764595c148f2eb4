package msh.zr.web.service;

/**
 * A licence request refused before it reaches the licence server; the message says what is missing.
 */
public class LicensePreconditionException extends RuntimeException {

    public LicensePreconditionException(String reason) {
        super(reason);
    }

}

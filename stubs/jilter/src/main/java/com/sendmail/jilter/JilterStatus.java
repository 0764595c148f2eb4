/*
 * Stand-in for Sendmail's Jilter (not served by any registry): a small replacement written for this project, with
 * only what its milter handler uses. See the README.
 */
package com.sendmail.jilter;

/**
 * A handler's answer to one milter step. A reject may carry an SMTP reply ("550 5.7.1 text").
 */
public final class JilterStatus {

    public static final JilterStatus SMFIS_CONTINUE = new JilterStatus('c', null);

    private final char code;
    private final String reply;

    private JilterStatus(char code, String reply) {
        this.code = code;
        this.reply = reply;
    }

    /** A reject with an SMTP reply, e.g. {@code makeCustomStatus("550", "5.7.1", "Message refused")}. */
    public static JilterStatus makeCustomStatus(String replyCode, String extendedCode, String message) {
        return new JilterStatus('y', replyCode + " " + extendedCode + " " + message);
    }

    /** The milter response command of this status. */
    public char getCode() {
        return code;
    }

    /** The SMTP reply of a custom status, else null. */
    public String getReply() {
        return reply;
    }

}

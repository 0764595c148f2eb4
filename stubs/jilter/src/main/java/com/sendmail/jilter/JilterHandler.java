/*
 * Stand-in for Sendmail's Jilter (not served by any registry): a small replacement written for this project, with
 * only what its milter handler uses. See the README.
 */
package com.sendmail.jilter;

import java.nio.ByteBuffer;
import java.util.Properties;

/**
 * The callbacks of one milter connection, in the order the MTA sends a message: sender, recipients, headers, body
 * chunks, end of message. {@code macros} hold the MTA's macros known at that step (e.g. {@code i}, the queue id).
 * Several messages may follow on one connection; {@link #abort()} drops the current one.
 */
public interface JilterHandler {

    /** SMFIF_* flags of the changes the handler may make. */
    int SMFIF_ADDHDRS = 0x01;
    int SMFIF_CHGBODY = 0x02;
    int SMFIF_ADDRCPT = 0x04;
    int SMFIF_DELRCPT = 0x08;
    int SMFIF_CHGHDRS = 0x10;

    int getRequiredModifications();

    /** {@code args[0]} is the sender address, in angle brackets as the MTA sent it. */
    JilterStatus envfrom(String[] args, Properties macros);

    /** {@code args[0]} is the recipient address, in angle brackets as the MTA sent it. */
    JilterStatus envrcpt(String[] args, Properties macros);

    JilterStatus header(String name, String value);

    JilterStatus body(ByteBuffer chunk);

    JilterStatus eom(JilterEOMActions actions, Properties macros);

    JilterStatus abort();

    /** The connection is closing. */
    void close();

}

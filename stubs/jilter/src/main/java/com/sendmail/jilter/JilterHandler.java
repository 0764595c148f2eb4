/*
 * Stand-in for Sendmail's Jilter (not served by any registry): a small replacement written for this project, with
 * only what its milter handler uses. See the README.
 */
package com.sendmail.jilter;

import java.nio.ByteBuffer;
import java.util.Properties;

/**
 * The callbacks of one milter connection, in protocol order; {@code macros} hold the MTA's macros (e.g. {@code i}).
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

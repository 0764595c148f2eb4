/*
 * Stand-in for Sendmail's Jilter (not served by any registry): a small replacement written for this project, with
 * only what its milter handler uses. See the README.
 */
package com.sendmail.jilter;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The message changes a handler may ask for at the end of a message. Each call is sent to the MTA at once.
 */
public interface JilterEOMActions {

    void addheader(String name, String value) throws IOException;

    /** Changes the index-th (from 1) header of that name; a null or empty value deletes it. */
    void chgheader(String name, int index, String value) throws IOException;

    void addrcpt(String recipient) throws IOException;

    void delrcpt(String recipient) throws IOException;

    /** Replaces the body (CRLF line ends); call repeatedly for large bodies. */
    void replacebody(ByteBuffer body) throws IOException;

}

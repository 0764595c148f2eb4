/*
 * Stand-in for Sendmail's Jilter (not served by any registry): a small replacement written for this project, with
 * only what its milter handler uses. See the README.
 */
package com.sendmail.jilter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Speaks the milter protocol (version 6, as Postfix 3.x uses it) on one socket for one handler; packets are a 4-byte
 * length, a command byte and data. CONNECT, HELO, DATA and unknown steps are skipped.
 */
public class JilterProcessor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(JilterProcessor.class);

    static final int PROTOCOL_VERSION = 6;

    static final int SMFIP_NOCONNECT = 0x01;
    static final int SMFIP_NOHELO = 0x02;
    static final int SMFIP_NOUNKNOWN = 0x100;
    static final int SMFIP_NODATA = 0x200;
    /** The steps this processor asks the MTA not to send. */
    static final int PROTOCOL_FLAGS = SMFIP_NOCONNECT | SMFIP_NOHELO | SMFIP_NOUNKNOWN | SMFIP_NODATA;

    /** Largest packet accepted from the MTA; Postfix sends body chunks of at most 64 KiB. */
    private static final int MAX_PACKET = 1 << 20;
    /** Largest data of one replace-body packet. */
    private static final int MAX_BODY_CHUNK = 65535;

    private final Socket socket;
    private final JilterHandler handler;
    /** Macros sent for CONNECT and HELO: kept for the whole connection. */
    private final Map<String, String> connectionMacros = new LinkedHashMap<>();
    /** Macros sent for the current message's steps: dropped when the message ends. */
    private final Map<String, String> messageMacros = new LinkedHashMap<>();

    private DataOutputStream out;

    public JilterProcessor(Socket socket, JilterHandler handler) {
        this.socket = socket;
        this.handler = handler;
    }

    @Override
    public void run() {
        try (Socket s = socket) {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            while (true) {
                int length;
                try {
                    length = in.readInt();
                } catch (EOFException e) {
                    break;
                }
                if (length < 1 || length > MAX_PACKET) {
                    throw new IOException("Bad milter packet length " + length);
                }
                char command = (char) in.readUnsignedByte();
                byte[] data = new byte[length - 1];
                in.readFully(data);
                if (!process(command, data)) {
                    break;
                }
            }
        } catch (Exception e) {
            log.warn("Milter connection failed", e);
        } finally {
            try {
                handler.close();
            } catch (RuntimeException e) {
                log.warn("Milter handler close failed", e);
            }
        }
    }

    /** Handles one command; false ends the connection. */
    private boolean process(char command, byte[] data) throws IOException {
        switch (command) {
            case 'O' -> negotiate(data);
            case 'D' -> storeMacros(data);
            case 'M' -> reply(handler.envfrom(split(data, 0), macros()));
            case 'R' -> reply(handler.envrcpt(split(data, 0), macros()));
            case 'L' -> {
                String[] parts = split(data, 0);
                reply(handler.header(parts.length > 0 ? parts[0] : "", parts.length > 1 ? parts[1] : ""));
            }
            case 'B' -> reply(handler.body(ByteBuffer.wrap(data)));
            case 'E' -> endOfMessage(data);
            case 'A' -> {
                handler.abort();
                messageMacros.clear();
            }
            case 'K' -> {
                handler.abort();
                messageMacros.clear();
                connectionMacros.clear();
            }
            case 'Q' -> {
                return false;
            }
            case 'N', 'C', 'H', 'T', 'U' -> reply(JilterStatus.SMFIS_CONTINUE);
            default -> throw new IOException("Unknown milter command '" + command + "'");
        }
        return true;
    }

    /** Answers the MTA's version, actions and protocol offer. */
    private void negotiate(byte[] data) throws IOException {
        ByteBuffer offer = ByteBuffer.wrap(data);
        if (offer.remaining() < 12) {
            throw new IOException("Short milter option negotiation");
        }
        int mtaVersion = offer.getInt();
        offer.getInt();
        int mtaProtocol = offer.getInt();
        ByteBuffer answer = ByteBuffer.allocate(12);
        answer.putInt(Math.min(PROTOCOL_VERSION, mtaVersion));
        answer.putInt(handler.getRequiredModifications());
        answer.putInt(PROTOCOL_FLAGS & mtaProtocol);
        send('O', answer.array());
    }

    /** Keeps the name/value pairs of a 'D' packet; the first byte names the command they belong to. */
    private void storeMacros(byte[] data) {
        if (data.length == 0) {
            return;
        }
        char forCommand = (char) (data[0] & 0xff);
        Map<String, String> target = forCommand == 'C' || forCommand == 'H' ? connectionMacros : messageMacros;
        String[] parts = split(data, 1);
        for (int i = 0; i + 1 < parts.length; i += 2) {
            target.put(macroName(parts[i]), parts[i + 1]);
        }
    }

    private void endOfMessage(byte[] data) throws IOException {
        if (data.length > 0) {
            JilterStatus status = handler.body(ByteBuffer.wrap(data));
            if (status != null && status.getCode() != 'c') {
                reply(status);
                messageMacros.clear();
                return;
            }
        }
        JilterStatus status = handler.eom(new EomActions(), macros());
        reply(status);
        messageMacros.clear();
    }

    /** The connection's and the current message's macros, names without braces. */
    private Properties macros() {
        Properties properties = new Properties();
        properties.putAll(connectionMacros);
        properties.putAll(messageMacros);
        return properties;
    }

    private void reply(JilterStatus status) throws IOException {
        JilterStatus s = Objects.requireNonNullElse(status, JilterStatus.SMFIS_CONTINUE);
        send(s.getCode(), s.getReply() == null ? new byte[0] : cstrings(s.getReply()));
    }

    private void send(char command, byte[] data) throws IOException {
        send(command, data, 0, data.length);
    }

    private void send(char command, byte[] data, int offset, int length) throws IOException {
        out.writeInt(length + 1);
        out.writeByte(command);
        out.write(data, offset, length);
        out.flush();
    }

    private static String macroName(String name) {
        return name.length() > 2 && name.startsWith("{") && name.endsWith("}") ? name.substring(1, name.length() - 1)
                : name;
    }

    /** Splits NUL-terminated strings; a last string without a NUL is kept too. */
    private static String[] split(byte[] data, int from) {
        List<String> parts = new ArrayList<>();
        int start = from;
        for (int i = from; i < data.length; i++) {
            if (data[i] == 0) {
                parts.add(new String(data, start, i - start, StandardCharsets.UTF_8));
                start = i + 1;
            }
        }
        if (start < data.length) {
            parts.add(new String(data, start, data.length - start, StandardCharsets.UTF_8));
        }
        return parts.toArray(String[]::new);
    }

    /** The strings, each NUL-terminated. */
    private static byte[] cstrings(String... values) {
        return (String.join("\0", values) + "\0").getBytes(StandardCharsets.UTF_8);
    }

    /** Sends each change to the MTA at once, before the end-of-message reply. */
    private final class EomActions implements JilterEOMActions {

        @Override
        public void addheader(String name, String value) throws IOException {
            send('h', cstrings(name, value));
        }

        @Override
        public void chgheader(String name, int index, String value) throws IOException {
            byte[] strings = cstrings(name, Objects.requireNonNullElse(value, ""));
            send('m', ByteBuffer.allocate(4 + strings.length).putInt(index).put(strings).array());
        }

        @Override
        public void addrcpt(String recipient) throws IOException {
            send('+', cstrings(recipient));
        }

        @Override
        public void delrcpt(String recipient) throws IOException {
            send('-', cstrings(recipient));
        }

        @Override
        public void replacebody(ByteBuffer body) throws IOException {
            byte[] bytes = new byte[body.remaining()];
            body.get(bytes);
            for (int offset = 0; offset < bytes.length; offset += MAX_BODY_CHUNK) {
                send('b', bytes, offset, Math.min(MAX_BODY_CHUNK, bytes.length - offset));
            }
        }

    }

}

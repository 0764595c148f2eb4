/*
 * Runs a real milter server for each test on a free local port, backed by a SQLite database, a
 * license marked valid and a message logger in a temporary directory. Each test adds a policy rule
 * to the settings that were read, then sends one message as raw milter packets over a socket. It
 * asserts on the reply packets and on the newest row in message_events. start must build the
 * database and settings before the server thread runs, and stop closes the factory and waits for
 * that thread.
 */
package msh.zr.milter;

import static org.junit.jupiter.api.Assertions.*;

import com.sendmail.jilter.JilterHandler;

import java.io.*;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import msh.app.lib.action.desc.*;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.license.iface.ILicenseProvider;
import msh.app.lib.log.iface.IMessageLogger;
import msh.app.lib.settings.IPostfixMilterSettingsProvider;
import msh.app.lib.settings.PostfixMilterSettings;
import msh.app.lib.settings.policyrules.PolicyRule;
import msh.app.lib.settings.policyrules.PolicyRuleGroup;
import msh.app.license.lib.License;
import msh.app.license.lib.LicenseValid;
import msh.app.milter.MilterHandlerFactory;
import msh.lib.base.ContextAdapter;
import msh.lib.base.cmdline.CommandLineArgs;
import msh.zr.store.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives {@link MilterHandler} over the milter protocol on a socket, as Postfix does.
 */
class MilterHandlerTest {

    /**
     * JUnit supplies a fresh directory per test, holding the database file and the logger's files.
     */
    @TempDir
    Path dir;

    /**
     * The handler receives this context, not the Context singleton, so each test gets its own
     * providers.
     */
    private final ContextAdapter context = new ContextAdapter();
    private PostfixMilterSettings settings;
    private DataSource dataSource;
    private MilterHandlerFactory factory;
    private Thread serverThread;
    private int port;
    /**
     * A field so that a test can change it before exchange sends the Subject header.
     */
    private String subject = "Test";

    @BeforeEach
    void start() throws IOException {
        // Sets the mail system properties as Entry does, since the handler builds its Jakarta Mail
        // session from System.getProperties().
        Entry.configureMailSystemProperties(new CommandLineArgs());
        dataSource = ZrDataSourceFactory.create(dir.resolve("msh-zr.db"));
        ZrMigrations.migrate(dataSource);
        settings = new SqlitePostfixMilterSettingsReader(dataSource, StoreObjectMapper.create(), dir).read();
        License license = new License();
        license.setLicenseValid(new LicenseValid(true, null));
        // The lambda returns this same mutable settings object, so rules added by policyRule after
        // start are seen at eom.
        context.put(IPostfixMilterSettingsProvider.class, (IPostfixMilterSettingsProvider) () -> settings);
        context.put(ILicenseProvider.class, (ILicenseProvider) () -> license);
        context.put(IMessageLogger.class, new SqliteMessageLogger(dataSource, dir));
        // Binding port 0 picks a free port; the socket is closed at once so the factory can bind
        // that number.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        factory = new MilterHandlerFactory(context, port, 2, 2) {
            @Override
            protected JilterHandler getHandler() {
                return new MilterHandler(context);
            }
        };
        // factory.run blocks while serving, so it runs on its own thread; an IOException is
        // rethrown unchecked.
        serverThread = new Thread(() -> {
            try {
                factory.run();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        serverThread.start();
    }

    @AfterEach
    void stop() throws InterruptedException {
        factory.close();
        // The join is bounded to 5 seconds, so a thread that does not stop cannot hang the suite.
        serverThread.join(5000);
    }

    @Test
    void changedMessageGetsHeaderAndRecipientAndIsLogged() throws Exception {
        policyRule(new AddHeaderActionDesc("X-Rule", "yes"), new AddRecipientActionDesc("archive@example.com"));

        List<String> answer = exchange();

        // Expect an addheader packet ('h'), an addrcpt packet ('+'), no replacebody ('b') because
        // the body is untouched, a final continue, and a logged row of status|queue
        // id|sender|subject.
        assertTrue(answer.contains("hX-Rule|yes|"), answer.toString());
        assertTrue(answer.contains("+<archive@example.com>|"), answer.toString());
        assertTrue(answer.stream().noneMatch(p -> p.startsWith("b")), "body unchanged: " + answer);
        assertEquals("c", answer.getLast());
        assertEquals("Changed|4AbC123|alice@example.com|Test", lastEvent());
    }

    @Test
    void blockedMessageIsRejectedWithItsReason() throws Exception {
        // The block action comes first, so the only answer is the 'y' reply and the X-Never header
        // is never sent.
        policyRule(new BlockMessageActionDesc("No reports please"), new AddHeaderActionDesc("X-Never", "1"));

        assertEquals(List.of("y550 5.7.1 No reports please|"), exchange());
        assertEquals("Blocked|4AbC123|alice@example.com|Test", lastEvent());
    }

    @Test
    void untouchedUtf8HeaderIsNotRewritten() throws Exception {
        policyRule(new AddHeaderActionDesc("X-Rule", "yes"));
        subject = "Grüße aus Köln";

        List<String> answer = exchange();

        assertTrue(answer.contains("hX-Rule|yes|"), answer.toString());
        // No 'm' (chgheader) packet means the non-ASCII Subject, which was rebuilt as UTF-8 and
        // then re-serialized, still compares equal to what was received.
        assertTrue(answer.stream().noneMatch(p -> p.startsWith("m")), "no header changed: " + answer);
    }

    private void policyRule(IActionDesc... actions) {
        PolicyRule rule = new PolicyRule("rule");
        rule.setActive(true);
        rule.setActions(new ActionDescCollection());
        rule.getActions().addAll(List.of(actions));
        // An active rule in an active group, appended to the settings read in start.
        PolicyRuleGroup group = new PolicyRuleGroup("g", "group", true);
        group.getRules().add(rule);
        settings.getPolicyRules().getGroups().add(group);
    }

    private String lastEvent() throws Exception {
        try (Connection connection = dataSource.getConnection();
             ResultSet rs = connection.createStatement().executeQuery(
                     "SELECT status||'|'||queue_id||'|'||sender||'|'||subject FROM message_events ORDER BY id DESC")) {
            assertTrue(rs.next());
            return rs.getString(1);
        }
    }

    /** Negotiates, sends one message as Postfix does, and returns the answers to its end, NULs shown as |. */
    private List<String> exchange() throws Exception {
        try (Socket socket = connect()) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // Option negotiation: three big-endian ints, protocol version 6, then the action and
            // protocol flag masks.
            write(out, 'O', ByteBuffer.allocate(12).putInt(6).putInt(0x1ff).putInt(0x1fffff).array());
            assertEquals('O', read(in).charAt(0));
            // A macro packet gets no reply; it defines {i} for the 'M' command as 4AbC123, the
            // queue id the log rows assert.
            write(out, 'D', cstrings("M{i}", "4AbC123"));
            // An ESMTP argument follows the address; the handler reads only args[0].
            step(in, out, 'M', cstrings("<alice@example.com>", "SIZE=100"));
            step(in, out, 'R', cstrings("<bob@example.com>"));
            step(in, out, 'L', cstrings("From", "alice@example.com"));
            step(in, out, 'L', cstrings("To", "bob@example.com"));
            step(in, out, 'L', cstrings("Subject", subject));
            step(in, out, 'N', new byte[0]);
            step(in, out, 'B', "Hello Bob\r\n".getBytes(StandardCharsets.US_ASCII));
            // End of message is written without step, because its reply can be several packets.
            write(out, 'E', new byte[0]);
            List<String> answer = new ArrayList<>();
            do {
                answer.add(read(in));
            } while ("cartyd".indexOf(answer.getLast().charAt(0)) < 0);
            write(out, 'Q', new byte[0]);
            return answer;
        }
    }

    private static void step(DataInputStream in, DataOutputStream out, char command, byte[] data) throws IOException {
        write(out, command, data);
        // Every command sent through step must be answered with a single continue.
        assertEquals("c", read(in));
    }

    private Socket connect() throws Exception {
        // Retries every 100 ms, about 52 times, because the server thread may not be listening
        // yet.
        for (int attempt = 0; ; attempt++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (ConnectException e) {
                if (attempt > 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private static void write(DataOutputStream out, char command, byte[] data) throws IOException {
        // A packet is a 4-byte length that counts the command byte plus the data, then the
        // command, then the data.
        out.writeInt(data.length + 1);
        out.writeByte(command);
        out.write(data);
        out.flush();
    }

    private static String read(DataInputStream in) throws IOException {
        // The inverse of write: the length includes the command byte, hence the -1.
        byte[] data = new byte[in.readInt() - 1];
        char command = (char) in.readUnsignedByte();
        in.readFully(data);
        return command + new String(data, StandardCharsets.UTF_8).replace('\0', '|');
    }

    private static byte[] cstrings(String... values) {
        // Each value is NUL-terminated, the last one included.
        return (String.join("\0", values) + "\0").getBytes(StandardCharsets.UTF_8);
    }

}

/*
 * Checks that TestMessageStore lists stored rules-tester messages newest first and keeps a
 * message's date, headers and attachments intact through a save and a read. Thirty messages with
 * the same date are added one after another, each tagged by its status string 0 to 29, and must
 * list as 29 down to 0. The first listed message is then compared field by field with what was
 * stored.
 */
package msh.zr.web.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.List;

import msh.app.lib.*;
import msh.app.lib.rulestester.TestMessage;
import msh.zr.web.config.PersistenceConfig;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.data.jpa.test.autoconfigure.DataJpaTest;
import org.springframework.boot.jdbc.test.autoconfigure.AutoConfigureTestDatabase;
import org.springframework.context.annotation.Import;

/**
 * Unlike the other service tests, this one keeps the default test transaction and uses a fixed
 * install directory.
 */
@DataJpaTest(properties = "msh.zr.install.dir=target/test-message-store")
@AutoConfigureTestDatabase(replace = AutoConfigureTestDatabase.Replace.NONE)
@Import({PersistenceConfig.class, TestMessageStore.class})
class TestMessageStoreTest {

    @Autowired
    TestMessageStore store;

    @Test
    void newestFirstAndJsonRoundTrip() {
        // A region zone rather than a bare offset, so the date check below also covers the zone.
        ZonedDateTime date = ZonedDateTime.parse("2026-03-02T10:15+01:00[Europe/Prague]");
        AttachmentCollection files = new AttachmentCollection();
        // The bytes 0 and -1 cover a zero byte and a byte with the high bit set.
        files.add(Attachment.of("a", new byte[] {0, -1}, "a/b"));
        var headers = new MimeHeaderCollection(List.of(MimeHeader.of("X-A", "ä")));
        // Some in one millisecond, as a test and its autoreply may be.
        for (int i = 0; i < 30; i++) {
            // Every message has the same date, so only the order of adding can put status 29
            // first.
            store.addFirst(new TestMessage("" + i, "id", "", date, "a@x", "b@x", "", "", "", "", "", headers, files));
        }
        // Statuses are compared as numbers, so 29, 28, … 10, 9 counts as sorted, which string
        // order would not give.
        assertThat(store.list()).hasSize(30)
                .extracting(s -> Integer.valueOf(s.message().status())).isSortedAccordingTo(Comparator.reverseOrder());
        TestMessage read = store.list().getFirst().message();
        assertThat(read.sentDate()).isEqualTo(date);
        assertThat(read.headerCollection()).isEqualTo(headers);
        assertThat(read.attachmentsCollection().getFirst()).extracting(Attachment::fileName, Attachment::data)
                .containsExactly("a", new byte[] {0, -1});
    }
}

/*
 * Drives TemplatesService against the migrated database and checks both its own list and what
 * TemplatesReader reads back from the same DataSource. One test takes templates through their
 * life: an insert with no id, a second insert, an update of the first, a reorder, and a removal.
 * The other test exercises TemplateContentConverter on its own and needs no database. No test
 * transaction wraps the calls, so each write reaches the tables the reader queries.
 */
package msh.zr.web.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.List;

import javax.sql.DataSource;

import msh.app.lib.templates.Template;
import msh.app.lib.templates.Template.TemplateEmbedImagesType;
import msh.app.lib.templates.Template.TemplateType;
import msh.zr.store.rules.TemplatesReader;
import msh.zr.web.config.PersistenceConfig;
import msh.zr.web.views.templates.TemplateItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.data.jpa.test.autoconfigure.DataJpaTest;
import org.springframework.boot.jdbc.test.autoconfigure.AutoConfigureTestDatabase;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/** Templates saved and ordered on the migrated database, as the milter reads them. */
@DataJpaTest
@AutoConfigureTestDatabase(replace = AutoConfigureTestDatabase.Replace.NONE)
@Import({PersistenceConfig.class, TemplatesService.class})
@Transactional(propagation = Propagation.NOT_SUPPORTED)
class TemplatesServiceTest {

    @TempDir
    static Path installDir;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("msh.zr.install.dir", installDir::toString);
    }

    @Autowired
    private TemplatesService service;

    @Autowired
    private DataSource dataSource;

    @Test
    void addedLastUpdatedInPlaceReordered() {
        // A null id makes this an insert. The returned item is kept instead of the argument,
        // because later updates, the reader lookup and the removal all use its id.
        TemplateItem a = service.save(new TemplateItem(null, "A", TemplateType.HTML, "<p><b>Hi</b></p>", "Hi",
                TemplateEmbedImagesType.LINK_IMAGES));
        // An item with only a name set is accepted as well.
        TemplateItem b = service.save(new TemplateItem().withName("B"));
        // Saving with A's id and a new name changes that row rather than adding a third one.
        a = service.save(a.withName("A2"));

        // Equality with the returned items checks their whole state, and the order shows that the
        // update kept A2 ahead of B.
        assertThat(service.list()).containsExactly(a, b);
        // The full list in its new order; list() follows it afterwards.
        service.saveOrder(List.of(b, a));
        assertThat(service.list()).extracting(TemplateItem::getName).containsExactly("B", "A2");

        // Looked up through the reader to show that the type, the image handling and the HTML body
        // are stored in the form the reader parses.
        Template read = new TemplatesReader(dataSource).read().findById(a.getId()).orElseThrow();
        assertThat(read).extracting(Template::getType, Template::getEmbedImagesType, t -> t.getHtml().getContent())
                .containsExactly(TemplateType.HTML, TemplateEmbedImagesType.LINK_IMAGES, "<p><b>Hi</b></p>");

        // Removal by id leaves only A2.
        service.remove(b.getId());
        assertThat(service.list()).containsExactly(a);
    }

    @Test
    void bodiesConvertBothWays() {
        TemplateContentConverter c = new TemplateContentConverter();
        // Paragraphs and <br> become line breaks, other tags are dropped and entities are decoded,
        // so the two paragraphs give "Hi you", "a" and "b & c".
        assertThat(c.htmlToText("<p>Hi <b>you</b></p><p>a<br>b &amp; c</p>")).isEqualTo("Hi you\na\nb & c");
        // The reverse conversion escapes <, turns one newline into <br> and a blank line into a
        // new paragraph: "a < b\nc\n\nd" gives two paragraphs.
        assertThat(c.textToHtml("a < b\nc\n\nd")).isEqualTo("<p>a &lt; b<br>c</p><p>d</p>");
    }

}

/*
 * Loads every template row in sort_order with one query and adds each one, built through
 * Template's builder, to a new TemplateCollection. Helper methods default missing or unknown
 * values. Null bodies become empty strings, and type or embed-image values that are null or not an
 * exact constant name fall back to DESIGNER and ATTACH_IMAGES. A SQLException is logged, and the
 * collection read so far is returned.
 */
package msh.zr.store.rules;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.UUID;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.templates.Template;
import msh.app.lib.templates.TemplateCollection;

/**
 * Reads templates from the application database and converts them into
 * a {@link TemplateCollection}.
 */
@Slf4j
@RequiredArgsConstructor
public class TemplatesReader {

    private final DataSource dataSource;

    /**
     * Reads all templates and returns them as a {@link TemplateCollection}.
     *
     * @return non-null TemplateCollection with all templates
     */
    public TemplateCollection read() {
        final TemplateCollection templateCollection = new TemplateCollection();

        String sql = "SELECT id, name, type, html_content, text_content,"
                + " embed_images_type"
                + " FROM templates ORDER BY sort_order ASC";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                templateCollection.putTemplate(Template.builder()
                        .id(rs.getString("id"))
                        .name(rs.getString("name"))
                        .type(templateType(rs.getString("type")))
                        .html(body(rs.getString("html_content")))
                        .text(body(rs.getString("text_content")))
                        .embedImagesType(embedImagesType(rs.getString("embed_images_type")))
                        .build()
                );
            }
        } catch (SQLException ex) {
            log.error(ex.getMessage(), ex);
        }

        return templateCollection;
    }

    /**
     * Each call creates a new random UUID. Body ids therefore change on every read and always
     * differ between the html and text bodies of one template.
     */
    private Template.TemplateBody body(String content) {
        return Template.TemplateBody.builder()
                .id(UUID.randomUUID().toString())
                .content(Objects.isNull(content) ? "" : content)
                .build();
    }

    private Template.TemplateType templateType(String value) {
        try {
            // valueOf is case-sensitive and needs the exact constant name. Null throws
            // NullPointerException and an unknown name throws IllegalArgumentException, and both
            // map to DESIGNER.
            return Template.TemplateType.valueOf(value);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return Template.TemplateType.DESIGNER;
        }
    }

    private Template.TemplateEmbedImagesType embedImagesType(String value) {
        try {
            // The same rule as templateType applies: null or no exact match gives ATTACH_IMAGES.
            return Template.TemplateEmbedImagesType.valueOf(value);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return Template.TemplateEmbedImagesType.ATTACH_IMAGES;
        }
    }

}

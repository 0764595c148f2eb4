/*
 * JPA mapping of one templates row, holding both HTML and plain-text bodies.
 */
package msh.zr.web.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A template; {@code type} and {@code embed_images_type} hold exact Template.TemplateType and
 * Template.TemplateEmbedImagesType names.
 */
@Entity
@Table(name = "templates")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TemplateEntity {
    @Id
    @Column(name = "id", nullable = false)
    private String id;

    @Column(name = "name", nullable = false)
    private String name;

    /**
     * Nullable. Since the value must equal an enum name exactly, a changed constant name breaks
     * reading existing rows.
     */
    @Column(name = "type")
    private String type;

    /**
     * Both bodies are nullable, so a template may carry only one of them.
     */
    @Column(name = "html_content")
    private String htmlContent;

    @Column(name = "text_content")
    private String textContent;

    @Column(name = "embed_images_type")
    private String embedImagesType;

    /**
     * Primitive, non-null ordering key among the templates.
     */
    @Column(name = "sort_order", nullable = false)
    private int sortOrder;
}

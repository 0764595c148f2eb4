/*
 * Holds templates keyed by their id in insertion order; a second template with the same id
 * replaces the first and keeps its place.
 */
package msh.app.lib.templates;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Templates by id, in the order they were put.
 */
public class TemplateCollection {

    private final Map<String, Template> templates = new LinkedHashMap<>();

    public void putTemplate(Template template) {
        templates.put(template.getId(), template);
    }

    public Optional<Template> findById(String id) {
        // A null id gives an empty Optional without a map lookup.
        return Optional.ofNullable(id).map(templates::get);
    }

}

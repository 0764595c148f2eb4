/*
 * Reads and writes the single server-configuration and diagnostic-logging rows, looked up by the
 * id "default" and saved back whole. Also keeps the signature position patterns as rows of a text
 * or HTML kind, each with a sort order. These rows are regrouped into one
 * SignaturePositionPatterns value on read and fully rewritten on save.
 */
package msh.zr.web.service;

import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import msh.app.lib.settings.SignaturePositionPatterns;
import msh.zr.web.entity.DiagnosticLoggingSettingsEntity;
import msh.zr.web.entity.ServerConfigEntity;
import msh.zr.web.entity.SignaturePositionPatternEntity;
import msh.zr.web.repository.DiagnosticLoggingSettingsRepository;
import msh.zr.web.repository.ServerConfigRepository;
import msh.zr.web.repository.SignaturePositionPatternRepository;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** The milter's settings the admin pages edit (one "default" row each, from the migrations). */
@Service
@RequiredArgsConstructor
public class SettingsService {

    private final ServerConfigRepository serverConfigRepository;
    private final DiagnosticLoggingSettingsRepository diagnosticLoggingRepository;
    private final SignaturePositionPatternRepository patternRepository;

    public ServerConfigEntity serverConfig() {
        // A missing row throws NoSuchElementException, so callers never get an empty result.
        return serverConfigRepository.findById("default").orElseThrow();
    }

    public void save(ServerConfigEntity entity) {
        serverConfigRepository.save(entity);
    }

    public DiagnosticLoggingSettingsEntity diagnosticLogging() {
        // Same contract as serverConfig: the "default" row must exist.
        return diagnosticLoggingRepository.findById("default").orElseThrow();
    }

    public void save(DiagnosticLoggingSettingsEntity entity) {
        diagnosticLoggingRepository.save(entity);
    }

    public SignaturePositionPatterns signaturePositions() {
        return new SignaturePositionPatterns(patterns(SignaturePositionPatterns.KIND_TEXT),
                patterns(SignaturePositionPatterns.KIND_HTML));
    }

    /** Replaces all patterns, in order; one that does not compile is refused before any change. */
    @Transactional
    public void save(SignaturePositionPatterns patterns) {
        // Compiling every pattern first lets a PatternSyntaxException end the save before
        // deleteAll runs. The compiled patterns are discarded.
        Stream.concat(patterns.getText().stream(), patterns.getHtml().stream()).forEach(Pattern::compile);
        // Both kinds are cleared, so the given lists replace everything stored. Inside the
        // transaction, a failed insert leaves the old rows.
        patternRepository.deleteAll();
        insert(SignaturePositionPatterns.KIND_TEXT, patterns.getText());
        insert(SignaturePositionPatterns.KIND_HTML, patterns.getHtml());
    }

    private List<String> patterns(String kind) {
        return patternRepository.findAllByKindOrderBySortOrderAsc(kind).stream()
                .map(SignaturePositionPatternEntity::getPattern).toList();
    }

    private void insert(String kind, List<String> patterns) {
        // Each save gives every pattern a new id, and the index is the sort order that patterns()
        // reads back by.
        for (int i = 0; i < patterns.size(); i++)
            patternRepository.save(
                    new SignaturePositionPatternEntity(UUID.randomUUID().toString(), kind, patterns.get(i), i));
    }

}

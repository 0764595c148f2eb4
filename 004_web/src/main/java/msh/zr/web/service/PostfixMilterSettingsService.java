package msh.zr.web.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.sql.DataSource;

import msh.app.lib.settings.PostfixMilterSettings;
import msh.zr.core.ZrPaths;
import msh.zr.store.SqlitePostfixMilterSettingsReader;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The rules snapshot the Rules Tester runs, read by the same store reader the milter uses, over the web's
 * database and the install directory's attachments.
 */
@Service
public class PostfixMilterSettingsService {

    private final SqlitePostfixMilterSettingsReader reader;

    public PostfixMilterSettingsService(DataSource dataSource, ObjectMapper objectMapper,
                                        @Value("${msh.zr.install.dir}") String installDir) {
        this.reader = new SqlitePostfixMilterSettingsReader(dataSource, objectMapper,
                ZrPaths.attachmentsDirPath(installDir));
    }

    /** Read anew on every call, so a test runs against the rules as saved at that moment. */
    public PostfixMilterSettings buildSettings() {
        return reader.read();
    }

}

/*
 * Loads the signature position patterns from one table into a SignaturePositionPatterns, putting
 * each pattern into the text or the HTML list by its kind column. Rows are read in ascending
 * sort_order, so each list keeps that order. On an SQL error the failure is logged and whatever
 * was read so far is returned, possibly empty; no SQLException leaves read.
 */
package msh.zr.store;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.settings.SignaturePositionPatterns;

/**
 * Reads the signature position patterns of both kinds, in sort order. Rows of another kind are ignored.
 */
@RequiredArgsConstructor
@Slf4j
public class SignaturePositionPatternsReader {

    private final DataSource dataSource;

    public SignaturePositionPatterns read() {
        SignaturePositionPatterns patterns = new SignaturePositionPatterns();
        String sql = "SELECT kind, pattern FROM signature_position_patterns ORDER BY sort_order ASC";

        // Connection, statement and result set are closed in reverse order when the block ends,
        // also on error.
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql); ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                String kind = rs.getString("kind");
                // Comparing from the constant side means a null kind matches neither branch and
                // the row is skipped.
                if (SignaturePositionPatterns.KIND_TEXT.equals(kind)) {
                    patterns.getText().add(rs.getString("pattern"));
                } else if (SignaturePositionPatterns.KIND_HTML.equals(kind)) {
                    patterns.getHtml().add(rs.getString("pattern"));
                }
            }
        } catch (SQLException e) {
            // Rows added before the failure stay in the returned patterns.
            log.error(e.getMessage(), e);
        }

        return patterns;
    }

}

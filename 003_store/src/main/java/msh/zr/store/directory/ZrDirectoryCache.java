package msh.zr.store.directory;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lombok.experimental.UtilityClass;

/**
 * How multi-valued directory attributes are stored in one text column: one value per line.
 */
@UtilityClass
public class ZrDirectoryCache {

    static final String SEPARATOR = "\n";

    public String joinAliases(List<String> aliases) {
        return join(aliases);
    }

    public String joinMembers(List<String> memberIds) {
        return join(memberIds);
    }

    /**
     * Null or blank gives an empty list; values are trimmed and empty lines dropped.
     */
    public List<String> splitAliases(String value) {
        if (Objects.isNull(value) || value.isBlank()) {
            return List.of();
        }
        return Arrays.stream(value.split(SEPARATOR))
                .map(String::trim)
                .filter(v -> !v.isEmpty())
                .toList();
    }

    private String join(List<String> values) {
        return Objects.isNull(values) ? "" : String.join(SEPARATOR, values);
    }

}

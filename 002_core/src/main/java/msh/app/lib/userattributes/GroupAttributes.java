package msh.app.lib.userattributes;

import java.util.List;

/**
 * Directory attributes of one group (distribution list).
 */
public record GroupAttributes(String id, String email, String name, List<String> memberIds, List<String> aliases) {
}

package msh.app.lib.userattributes;

/**
 * One directory domain.
 */
public record DomainAttributes(String id, String name) {
}

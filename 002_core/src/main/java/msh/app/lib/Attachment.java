package msh.app.lib;

/**
 * A file attached to a Rules Tester message: its name, its bytes and its MIME content type. Equality compares the
 * bytes by identity, so removing an attachment from a list removes that very attachment (or one sharing its bytes).
 */
public record Attachment(String fileName, byte[] data, String contentType) {

    public static Attachment of(String fileName, byte[] data, String contentType) {
        return new Attachment(fileName, data, contentType);
    }

    /** Size of the data in bytes; 0 without data. */
    public int size() {
        return data == null ? 0 : data.length;
    }

}

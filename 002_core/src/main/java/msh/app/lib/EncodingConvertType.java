package msh.app.lib;

/**
 * Character encoding used for inserted template text.
 */
public enum EncodingConvertType {
    /** Keep the charset of the message part the text goes into. */
    ENCODING_FROM_MESSAGE
}

package msh.app.lib;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.mail.internet.MimeUtility;

import java.io.UnsupportedEncodingException;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * One MIME header: a name and its value. Jackson writes it as {@code {"name":..,"value":..}} and reads it back
 * through {@link #of}.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class MimeHeader {

    String name;
    String value;

    @JsonCreator
    public static MimeHeader of(@JsonProperty("name") String name, @JsonProperty("value") String value) {
        return new MimeHeader(name, value);
    }

    /** The value as a header of that name carries it: encoded when not ASCII, folded. */
    public static String encode(String name, String value) throws UnsupportedEncodingException {
        return MimeUtility.fold(name.length() + 2, MimeUtility.encodeText(Objects.toString(value, ""), "UTF-8", null));
    }

}

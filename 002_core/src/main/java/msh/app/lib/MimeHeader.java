package msh.app.lib;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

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

}

package msh.app.lib;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * One MIME header: a name and its value.
 */
@Value
@AllArgsConstructor(staticName = "of")
public class MimeHeader {

    String name;
    String value;

}

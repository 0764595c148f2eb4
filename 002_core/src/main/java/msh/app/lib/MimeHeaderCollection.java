/*
 * A mutable, ordered list of MIME headers; the list constructor copies the given headers in their
 * order.
 */
package msh.app.lib;

import java.util.ArrayList;
import java.util.List;

import lombok.NoArgsConstructor;

/**
 * Ordered MIME headers.
 */
@NoArgsConstructor
public class MimeHeaderCollection extends ArrayList<MimeHeader> {

    public MimeHeaderCollection(List<MimeHeader> headers) {
        super(headers);
    }

}

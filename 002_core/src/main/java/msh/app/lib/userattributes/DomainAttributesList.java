/*
 * An ArrayList of DomainAttributes; the list constructor copies the given list's elements into a
 * new list.
 */
package msh.app.lib.userattributes;

import java.util.ArrayList;
import java.util.List;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class DomainAttributesList extends ArrayList<DomainAttributes> {

    public DomainAttributesList(List<DomainAttributes> list) {
        super(list);
    }

}

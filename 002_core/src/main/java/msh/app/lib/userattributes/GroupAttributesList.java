/*
 * An ArrayList of GroupAttributes; the list constructor copies the given list's elements into a
 * new list.
 */
package msh.app.lib.userattributes;

import java.util.ArrayList;
import java.util.List;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class GroupAttributesList extends ArrayList<GroupAttributes> {

    public GroupAttributesList(List<GroupAttributes> list) {
        super(list);
    }

}

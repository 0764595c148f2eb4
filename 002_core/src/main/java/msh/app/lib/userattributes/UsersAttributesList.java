/*
 * An ArrayList of UserAttributes; the list constructor copies the given list's elements into a new
 * list.
 */
package msh.app.lib.userattributes;

import java.util.ArrayList;
import java.util.List;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class UsersAttributesList extends ArrayList<UserAttributes> {

    public UsersAttributesList(List<UserAttributes> list) {
        super(list);
    }

}

/*
 * Wraps the users, groups and domains handed to the Rules Tester and exposes them through Lombok
 * getters. The fields are final, so an instance keeps the lists it was built with.
 */
package msh.app.lib.rulestester;

import java.util.Objects;

import lombok.Getter;

import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryService;
import msh.app.lib.userattributes.DomainAttributesList;
import msh.app.lib.userattributes.GroupAttributesList;
import msh.app.lib.userattributes.UsersAttributesList;

/**
 * The directory as the Rules Tester was given it (the synced users, groups and domains); a missing list is empty.
 */
@Getter
public class RulesTesterDirectoryServiceCacheQueryService implements DirectoryServiceCacheQueryService {

    private final UsersAttributesList usersAttributesList;
    private final GroupAttributesList groupAttributesList;
    private final DomainAttributesList domainAttributesList;

    public RulesTesterDirectoryServiceCacheQueryService(UsersAttributesList users, GroupAttributesList groups,
                                                        DomainAttributesList domains) {
        // A null argument becomes a new list from that type's no-argument constructor, so none of
        // the three getters returns null.
        this.usersAttributesList = Objects.requireNonNullElseGet(users, UsersAttributesList::new);
        this.groupAttributesList = Objects.requireNonNullElseGet(groups, GroupAttributesList::new);
        this.domainAttributesList = Objects.requireNonNullElseGet(domains, DomainAttributesList::new);
    }

}

package msh.app.lib.directoryservice.service;

import msh.app.lib.userattributes.DomainAttributesList;
import msh.app.lib.userattributes.GroupAttributesList;
import msh.app.lib.userattributes.UsersAttributesList;

/**
 * Read access to the cached directory: users, groups and domains.
 */
public interface DirectoryServiceCacheQueryService {

    UsersAttributesList getUsersAttributesList();

    GroupAttributesList getGroupAttributesList();

    DomainAttributesList getDomainAttributesList();

}

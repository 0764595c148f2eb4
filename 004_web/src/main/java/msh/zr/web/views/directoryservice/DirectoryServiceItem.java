package msh.zr.web.views.directoryservice;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The directory service (Zimbra LDAP) connection settings; a null port means the default 389.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DirectoryServiceItem {
	private String host;
	private Integer port;
	private String bindDn;
	private String password;
	private String discoveryBaseDn;
	private boolean useSsl;
}

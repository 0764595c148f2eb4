package msh.zr.web.views.accesscontrol;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of the Access Control grid; {@code role} is AppUserService.ROLE_ADMIN or ROLE_USER.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AppUserItem {
	private String id;
	private String username;
	private String role;
	private boolean enabled;
}

/*
 * Spring Security UserDetailsService that looks up an account by user name. It turns the account
 * into a Spring User carrying the stored hash, one role authority and the enabled flag.
 */
package msh.zr.web.security;

import lombok.RequiredArgsConstructor;

import msh.zr.web.entity.AppUserEntity;
import msh.zr.web.repository.AppUserRepository;

import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Login accounts from {@code app_users}: the authority is "ROLE_" + role ("ROLE_ADMIN" or "ROLE_USER"), which the
 * views' role checks and @RolesAllowed("ADMIN") rely on; a disabled account cannot log in.
 */
@Service
@RequiredArgsConstructor
public class AppUserDetailsService implements UserDetailsService {

    /**
     * Package-visible and static, so other code in this package builds the same authority string.
     */
    static final String ROLE_PREFIX = "ROLE_";

    private final AppUserRepository repository;

    @Override
    @Transactional(readOnly = true)
    public UserDetails loadUserByUsername(String username) {
        // An unknown name becomes UsernameNotFoundException, which Spring Security treats as a
        // failed login.
        return repository.findByUsername(username)
                .map(AppUserDetailsService::toUserDetails)
                .orElseThrow(() -> new UsernameNotFoundException("Unknown user: " + username));
    }

    /**
     * For example, role "ADMIN" gives authority "ROLE_ADMIN". The hash is passed on unchanged, so
     * it must carry the algorithm prefix the delegating encoder in SecurityConfig expects.
     */
    static UserDetails toUserDetails(AppUserEntity user) {
        // A false enabled flag sets disabled, so Spring Security refuses the login even when the
        // password matches.
        return User.withUsername(user.getUsername())
                .password(user.getPasswordHash())
                .authorities(ROLE_PREFIX + user.getRole())
                .disabled(!user.isEnabled())
                .build();
    }

}

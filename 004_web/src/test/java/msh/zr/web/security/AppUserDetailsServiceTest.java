/*
 * Checks the login path through Spring Security's DaoAuthenticationProvider, wrapped around
 * AppUserDetailsService over a mocked AppUserRepository. setUp stubs three stored accounts and one
 * unknown name that yields an empty Optional. Each stored password is hashed with the
 * application's own encoder, so the provider's password match runs as it does in the application.
 * Each test hands the provider an unauthenticated username/password token, then checks either the
 * role authorities on the result or the type of exception thrown.
 */
package msh.zr.web.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.List;
import java.util.Optional;

import msh.zr.web.entity.AppUserEntity;
import msh.zr.web.repository.AppUserRepository;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * The login rule: an account logs in with its password, gets the authority "ROLE_" + role (what MainLayout,
 * DashboardView and @RolesAllowed("ADMIN") test), and a disabled or unknown account cannot log in.
 */
class AppUserDetailsServiceTest {

    /**
     * Built from SecurityConfig, so the stored hashes and the provider's checks use the
     * application's encoding.
     */
    private final PasswordEncoder passwordEncoder = new SecurityConfig().passwordEncoder();
    private final AppUserRepository repository = mock(AppUserRepository.class);
    private DaoAuthenticationProvider provider;

    @BeforeEach
    void setUp() {
        // A fresh provider is built for each test. Setting the encoder makes it compare the given
        // password against hashes made by passwordEncoder above.
        provider = new DaoAuthenticationProvider(new AppUserDetailsService(repository));
        provider.setPasswordEncoder(passwordEncoder);
        user("admin", "admin-pw", "ADMIN", true);
        user("alice", "alice-pw", "USER", true);
        // bob is stored with enabled false, which drives disabledAccountIsRefused.
        user("bob", "bob-pw", "USER", false);
        when(repository.findByUsername("nobody")).thenReturn(Optional.empty());
    }

    @Test
    void adminGetsRoleAdmin() {
        Authentication auth = provider.authenticate(login("admin", "admin-pw"));

        assertThat(auth.isAuthenticated()).isTrue();
        assertThat(roles(auth)).containsExactly("ROLE_ADMIN");
    }

    @Test
    void userGetsRoleUserOnly() {
        Authentication auth = provider.authenticate(login("alice", "alice-pw"));

        assertThat(roles(auth)).containsExactly("ROLE_USER");
    }

    @Test
    void wrongPasswordIsRefused() {
        assertThatThrownBy(() -> provider.authenticate(login("admin", "admin")))
                .isInstanceOf(BadCredentialsException.class);
    }

    @Test
    void disabledAccountIsRefused() {
        // The provider checks the account status before the password, so even the right password
        // yields DisabledException.
        assertThatThrownBy(() -> provider.authenticate(login("bob", "bob-pw")))
                .isInstanceOf(DisabledException.class);
    }

    @Test
    void unknownAccountIsRefused() {
        // An unknown name surfaces as BadCredentialsException, the same as a wrong password, so
        // the two cases look alike to a caller.
        assertThatThrownBy(() -> provider.authenticate(login("nobody", "x")))
                .isInstanceOf(BadCredentialsException.class);
    }

    /** The role authorities (Spring Security also adds factor authorities such as FACTOR_PASSWORD). */
    private static List<String> roles(Authentication auth) {
        // For admin the authorities may be ROLE_ADMIN and FACTOR_PASSWORD; the filter keeps only
        // ROLE_ADMIN.
        return auth.getAuthorities().stream().map(GrantedAuthority::getAuthority)
                .filter(authority -> authority.startsWith("ROLE_")).toList();
    }

    private void user(String username, String password, String role, boolean enabled) {
        // The id is derived from the name, for example admin-id, and only the encoded password is
        // stored.
        when(repository.findByUsername(username)).thenReturn(Optional.of(
                new AppUserEntity(username + "-id", username, passwordEncoder.encode(password), role, enabled)));
    }

    private static UsernamePasswordAuthenticationToken login(String username, String password) {
        return UsernamePasswordAuthenticationToken.unauthenticated(username, password);
    }

}

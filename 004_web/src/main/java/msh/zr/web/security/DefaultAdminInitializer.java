package msh.zr.web.security;

import lombok.RequiredArgsConstructor;

import msh.zr.web.service.AppUserService;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * At start, creates the default administrator admin (password msh.zr.default-admin.password) when there are no
 * accounts yet.
 */
@Component
@RequiredArgsConstructor
public class DefaultAdminInitializer implements ApplicationRunner {

    private final AppUserService appUserService;

    @Override
    public void run(ApplicationArguments args) {
        appUserService.ensureDefaultAdmin();
    }

}

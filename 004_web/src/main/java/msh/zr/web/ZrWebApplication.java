package msh.zr.web;

import com.vaadin.flow.component.page.AppShellConfigurator;
import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.theme.lumo.Lumo;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The web admin. The views use Lumo's component variants and utility classes, so both Lumo stylesheets are
 * loaded for the whole application.
 */
@SpringBootApplication
@StyleSheet(Lumo.STYLESHEET)
@StyleSheet(Lumo.UTILITY_STYLESHEET)
public class ZrWebApplication implements AppShellConfigurator {

    public static void main(String[] args) {
        SpringApplication.run(ZrWebApplication.class, args);
    }

}

package msh.zr.web.service;

import com.vaadin.flow.spring.annotation.UIScope;

import msh.app.lib.rulestester.TestMessage;

import org.springframework.stereotype.Component;

/**
 * Hands a message from the Rules Tester list to the compose view of the same browser tab ("Edit as new"); the
 * compose view takes it once.
 */
@UIScope
@Component
public class ComposeSeedHolder {

    private TestMessage seed;

    public void set(TestMessage message) {
        this.seed = message;
    }

    /** The seed, or null; cleared by the call. */
    public TestMessage consume() {
        TestMessage taken = seed;
        seed = null;
        return taken;
    }

}

package msh.app.lib.settings.policyrules;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * All policy rule groups in sort order.
 */
@Getter
public class PolicyRules {

    private final List<PolicyRuleGroup> groups = new ArrayList<>();

}

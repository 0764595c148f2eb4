/*
 * The group's id, name and active flag are fixed at construction; only the rule list, never null,
 * changes through its getter.
 */
package msh.app.lib.settings.policyrules;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * An ordered group of policy rules.
 */
@Getter
@RequiredArgsConstructor
public class PolicyRuleGroup {

    private final String id;
    private final String name;
    private final boolean active;
    private final List<PolicyRule> rules = new ArrayList<>();

}

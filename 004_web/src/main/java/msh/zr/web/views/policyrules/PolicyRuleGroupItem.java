package msh.zr.web.views.policyrules;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A policy rule group as listed.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PolicyRuleGroupItem {
    private String id;
    private String name;
    private boolean active;
}

package msh.app.lib.settings;

import lombok.Getter;
import lombok.Setter;

import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.req.ReqDescCollection;
import msh.app.lib.req.desc.SchedulerReqDesc;

/**
 * What every kind of rule has: identity, active flag, conditions, exceptions and schedule.
 */
@Getter
@Setter
public abstract class RuleBase implements IActionDesc {

    private final String name;
    private String id;
    private boolean active;
    private String actionDescription;
    private ReqDescCollection conditions;
    private ReqDescCollection exceptions;
    private SchedulerReqDesc scheduler;

    protected RuleBase(String name) {
        this.name = name;
    }

}

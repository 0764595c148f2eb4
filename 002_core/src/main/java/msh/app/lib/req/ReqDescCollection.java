package msh.app.lib.req;

import java.util.ArrayList;

import lombok.Getter;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.req.iface.IReqDesc;

/**
 * The conditions (or the exceptions) of a rule, met when any or all of them are met.
 */
@Getter
public class ReqDescCollection extends ArrayList<IReqDesc> {

    private final AnyOrAllType anyOrAllType;

    public ReqDescCollection(AnyOrAllType anyOrAllType) {
        this.anyOrAllType = anyOrAllType;
    }

}

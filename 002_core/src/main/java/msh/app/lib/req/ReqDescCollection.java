package msh.app.lib.req;

import java.util.ArrayList;

import lombok.Getter;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.Message;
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

    /**
     * An empty collection is met: a rule without conditions applies to every message.
     */
    public boolean matches(Message message) throws Exception {
        for (IReqDesc req : this) {
            boolean met = req.matches(message);
            if (met && anyOrAllType == AnyOrAllType.ANY) {
                return true;
            }
            if (!met && anyOrAllType != AnyOrAllType.ANY) {
                return false;
            }
        }
        return isEmpty() || anyOrAllType != AnyOrAllType.ANY;
    }

}

package msh.app.lib.protector;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.lib.base.IntervalUnitType;

/**
 * Flood protection: at most {@code max} messages per {@code interval} x {@code per} to one sender.
 */
@Getter
@AllArgsConstructor
public class MessageCountProtectionReqDesc {

    private final boolean enabled;
    private final int max;
    private final int interval;
    private final IntervalUnitType per;

}

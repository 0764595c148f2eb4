package msh.zr.web.views.policyrules;

import java.util.Arrays;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Whether all or any of a rule's conditions (or exceptions) must be met. The stored values are the ones the
 * milter's readers know: exactly "any-met" means ANY, anything else ALL.
 */
@Getter
@RequiredArgsConstructor
public enum ConditionMatchMode {

    ALL_MET("all-met"),
    ANY_MET("any-met");

    private final String value;

    /** Null and unknown values give ALL_MET, as the milter reads them. */
    public static ConditionMatchMode fromValue(String value) {
        return Arrays.stream(values())
                .filter(mode -> mode.value.equals(value))
                .findFirst()
                .orElse(ALL_MET);
    }

}

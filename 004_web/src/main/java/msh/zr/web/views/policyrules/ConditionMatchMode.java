package msh.zr.web.views.policyrules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Whether all or any of a rule's conditions (or exceptions) must be met. The stored values are the ones the
 * milter's readers know: exactly "any-met" means ANY, anything else ALL. JSON conversions use them too.
 */
@Getter
@RequiredArgsConstructor
public enum ConditionMatchMode {

    ALL_MET("all-met"),
    ANY_MET("any-met");

    @JsonValue
    private final String value;

    /** Null and unknown values give ALL_MET, as the milter reads them. */
    @JsonCreator
    public static ConditionMatchMode fromValue(String value) {
        return Arrays.stream(values())
                .filter(mode -> mode.value.equals(value))
                .findFirst()
                .orElse(ALL_MET);
    }

}

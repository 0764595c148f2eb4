package msh.app.lib;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A template position type with its value (the expression for {@link TemplatePositionType#REGEX}).
 */
@Getter
@AllArgsConstructor
public class TemplatePosition {

    private final TemplatePositionType type;
    private final String value;

}

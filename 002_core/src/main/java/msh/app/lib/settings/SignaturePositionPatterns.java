package msh.app.lib.settings;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Regular expressions that find where quoted reply or forward text starts, for plain-text and for HTML bodies, in
 * sort order. Stored in {@code signature_position_patterns(id, kind, pattern, sort_order)} with kind
 * {@value #KIND_TEXT} or {@value #KIND_HTML}.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SignaturePositionPatterns {

    public static final String KIND_TEXT = "TEXT";
    public static final String KIND_HTML = "HTML";

    private List<String> text = new ArrayList<>();
    private List<String> html = new ArrayList<>();

}

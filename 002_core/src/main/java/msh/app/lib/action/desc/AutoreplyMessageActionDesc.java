/*
 * Mutable bean with Lombok getters and setters that describes an automatic reply: its template and
 * format, subject handling, sender, recipients, protection settings, extra headers and
 * attachments.
 */
package msh.app.lib.action.desc;

import lombok.Getter;
import lombok.Setter;

import msh.app.lib.AutoreplySendSeveralType;
import msh.app.lib.AutoreplySenderIsFromType;
import msh.app.lib.FileCollection;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.protector.MessageCountProtectionReqDesc;
import msh.app.lib.templates.AutoreplySubjectUseType;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.templates.OriginalMessageAttachType;

/**
 * Builds and sends an automatic reply to the sender of a message.
 */
@Getter
@Setter
public class AutoreplyMessageActionDesc implements IActionDesc {

    /**
     * None of the fields has an initial value, so any field never set stays null and readers must
     * allow for that.
     */
    private String templateId;
    private ContentFormatType format;
    private AutoreplySubjectUseType subjectUseType;
    private String subjectPrepend;
    private String subjectThis;
    private OriginalMessageAttachType originalMessageAttach;
    private AutoreplySenderIsFromType autoreplySenderIsFrom;
    private String autoreplySenderFromEmailAddress;
    private AutoreplySendSeveralType autoreplySendSeveral;
    private String autoreplySendOneEmailAddress;
    /**
     * The generated setters store the given objects themselves, so later changes the caller makes
     * to these collections show up here.
     */
    private MessageCountProtectionReqDesc protection;
    private MimeHeaderCollection headers;
    private FileCollection attachments;

}

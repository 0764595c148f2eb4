/*
 * Holds one autoresponder rule's values as the list and form edit them; Lombok generates the
 * accessors, equals and hashCode. The field initialisers give a new rule its defaults: active and
 * always on, HTML format, the original subject, a reply from the recipient, one reply for each
 * recipient, and all conditions and exceptions required to match.
 */
package msh.zr.web.views.autoresponderrules;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import msh.app.lib.AutoreplySendSeveralType;
import msh.app.lib.AutoreplySenderIsFromType;
import msh.app.lib.MimeHeader;
import msh.app.lib.templates.AutoreplySubjectUseType;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.templates.OriginalMessageAttachType;
import msh.lib.base.IntervalUnitType;
import msh.zr.store.rules.actions.AttachmentEntry;
import msh.zr.web.views.RuleItem;
import msh.zr.web.views.policyrules.ConditionMatchMode;

/**
 * An autoresponder rule as its list and form show it, a new one with these defaults; the reply's headers and library
 * attachments are stored apart from the rule row.
 */
@Data
public class AutoresponderRuleItem implements RuleItem {
	private String id;
	private boolean active = true;
	private String name;
	private String description;
	private String templateId;
	private ContentFormatType format = ContentFormatType.HTML;
	private AutoreplySubjectUseType subjectUseType = AutoreplySubjectUseType.USE_ORIGINAL_SUBJECT;
	private String subjectPrepend;
	private String subjectThis;
	private OriginalMessageAttachType originalMessageAttach = OriginalMessageAttachType.DO_NOT_ATTACH_ORIGINAL;
	private AutoreplySenderIsFromType senderIsFrom = AutoreplySenderIsFromType.SENDER_IS_MESSAGE_RECIPIENT;
	private String senderFromEmail;
	private AutoreplySendSeveralType sendSeveral = AutoreplySendSeveralType.SEND_SEVERAL;
	private String sendOneEmail;
	private ConditionMatchMode conditionMatchMode = ConditionMatchMode.ALL_MET;
	private ConditionMatchMode exceptionMatchMode = ConditionMatchMode.ALL_MET;
	private boolean alwaysOn = true;
	private String timeZone;
	/**
	 * Protection is off for a new rule. The three fields below hold its limit, which defaults to 1
	 * reply every 1 DAY.
	 */
	private boolean protectionEnabled;
	private Integer protectionMax = 1;
	private Integer protectionInterval = 1;
	private IntervalUnitType protectionPer = IntervalUnitType.DAY;
	/**
	 * Left out of Jackson serialisation, so the headers travel separately from the serialised
	 * rule. The list starts empty, never null.
	 */
	@JsonIgnore
	private List<MimeHeader> headers = new ArrayList<>();
	/**
	 * Also left out of JSON and starts empty. Each entry pairs a library attachment id with its
	 * file name.
	 */
	@JsonIgnore
	private List<AttachmentEntry> attachments = new ArrayList<>();
}

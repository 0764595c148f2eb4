/*
 * Builds the editing form for one autoresponder rule on top of RuleFormView, adding Reply,
 * Headers, Attachments and Protection tabs next to the general section. Most fields are bound by
 * property name to AutoresponderRuleItem through the inherited binder. The headers are the
 * exception: they live in the local headers list, and the read and write overrides move them into
 * and out of the item. The attachment library is loaded once while the form is built and serves
 * both as the combo box items and for mapping stored entries back to selections.
 */
package msh.zr.web.views.autoresponderrules;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import msh.app.lib.AutoreplySendSeveralType;
import msh.app.lib.AutoreplySenderIsFromType;
import msh.app.lib.MimeHeader;
import msh.app.lib.templates.AutoreplySubjectUseType;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.templates.OriginalMessageAttachType;
import msh.lib.base.IntervalUnitType;
import msh.zr.store.rules.actions.AttachmentEntry;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.AttachmentsService;
import msh.zr.web.service.AutoresponderRulesService;
import msh.zr.web.service.PolicyRuleConditionRegistry;
import msh.zr.web.service.TemplatesService;
import msh.zr.web.views.MainLayout;
import msh.zr.web.views.RuleFormView;
import msh.zr.web.views.attachments.StoredAttachmentItem;
import msh.zr.web.views.policyrules.ConditionsEditor;

/** An autoresponder rule: the reply's template, format, subject, sender, count, headers, attachments and protection. */
@Route(value = "autoresponder-rules/:mode/:ruleId?", layout = MainLayout.class)
@PageTitle("Autoresponder Rule - MSH Zimbra Rules")
@PermitAll
public class AutoresponderRuleFormView extends RuleFormView<AutoresponderRuleItem> {

	/**
	 * Working copy of the reply's headers, shown by the grid. Edits reach the item only when write
	 * copies this list into it.
	 */
	private final List<MimeHeader> headers = new ArrayList<>();
	private final Grid<MimeHeader> wndHeaders = new Grid<>();

	public AutoresponderRuleFormView(AutoresponderRulesService service, TemplatesService templates,
			AttachmentsService attachments, PolicyRuleConditionRegistry registry) {
		super("Autoresponder Rule", ZrHelpPage.AUTORESPONDER_RULES_AUTOREPLY, AutoresponderRuleItem.class,
				AutoresponderRuleItem::new, service, registry, AutoresponderRulesView.class, "Autoresponder Rules");
		RadioButtonGroup<ContentFormatType> wndFormat = radio("Format", "format", Map.of(
				ContentFormatType.HTML, "HTML", ContentFormatType.TEXT, "Plain text"));
		general.add(templateField(templates), wndFormat);

		RadioButtonGroup<AutoreplySubjectUseType> wndSubject = radio("Subject", "subjectUseType", Map.of(
				AutoreplySubjectUseType.USE_ORIGINAL_SUBJECT, "The original subject",
				AutoreplySubjectUseType.PREPEND_TO_ORIGINAL_SUBJECT, "This text, then the original subject:",
				AutoreplySubjectUseType.USE_THIS_SUBJECT, "This subject:"));
		TextField wndPrepend = new TextField("Text before the original subject");
		TextField wndSubjectThis = new TextField("Subject of the reply");
		requiredWhen(wndPrepend, "subjectPrepend", wndSubject, AutoreplySubjectUseType.PREPEND_TO_ORIGINAL_SUBJECT);
		requiredWhen(wndSubjectThis, "subjectThis", wndSubject, AutoreplySubjectUseType.USE_THIS_SUBJECT);
		Checkbox wndAttachOriginal = new Checkbox("Attach the original message");
		// The checkbox holds a boolean while the item holds an enum. Checked maps to
		// ATTACH_ORIGINAL and unchecked to DO_NOT_ATTACH_ORIGINAL; when reading back, any value
		// other than ATTACH_ORIGINAL shows as unchecked.
		binder.forField(wndAttachOriginal).withConverter(
				b -> b ? OriginalMessageAttachType.ATTACH_ORIGINAL : OriginalMessageAttachType.DO_NOT_ATTACH_ORIGINAL,
				t -> t == OriginalMessageAttachType.ATTACH_ORIGINAL).bind("originalMessageAttach");
		RadioButtonGroup<AutoreplySenderIsFromType> wndSender = radio("Reply from", "senderIsFrom", Map.of(
				AutoreplySenderIsFromType.SENDER_IS_MESSAGE_RECIPIENT, "The recipient of the message",
				AutoreplySenderIsFromType.SENDER_IS_EMAIL_ADDRESS, "This address:"));
		EmailField wndSenderEmail = new EmailField("Sender address");
		requiredWhen(wndSenderEmail, "senderFromEmail", wndSender, AutoreplySenderIsFromType.SENDER_IS_EMAIL_ADDRESS);
		RadioButtonGroup<AutoreplySendSeveralType> wndSend = radio("Replies", "sendSeveral", Map.of(
				AutoreplySendSeveralType.SEND_SEVERAL, "One for each recipient of the message",
				AutoreplySendSeveralType.SEND_ONE, "One in all, from this address (else the first recipient):"));
		EmailField wndSendOne = new EmailField("Address of the single reply");
		wndSendOne.setWidthFull();
		// The single-reply address is editable only while SEND_ONE is chosen. It has no required
		// check, since the option's label says the first recipient is used when it is left empty.
		wndSend.addValueChangeListener(e -> wndSendOne.setEnabled(e.getValue() == AutoreplySendSeveralType.SEND_ONE));
		binder.forField(wndSendOne).bind("sendOneEmail");
		addTab("Reply", wndSubject, wndPrepend, wndSubjectThis, wndAttachOriginal, wndSender, wndSenderEmail, wndSend,
				wndSendOne);

		TextField wndHeaderName = new TextField("Header name");
		TextField wndHeaderValue = new TextField("Header value");
		// A blank name marks the field invalid and adds nothing, while an empty value is accepted.
		// The name is trimmed, the value is kept as typed, and nothing stops the same header from
		// being added twice.
		Button wndAddHeader = new Button("Add", VaadinIcon.PLUS.create(), e -> {
			if (wndHeaderName.getValue().isBlank()) {
				wndHeaderName.setInvalid(true);
				wndHeaderName.setErrorMessage("Enter the header name.");
				return;
			}
			headers.add(MimeHeader.of(wndHeaderName.getValue().trim(), wndHeaderValue.getValue()));
			// The items are set again so the grid shows the changed list.
			wndHeaders.setItems(headers);
			wndHeaderName.clear();
			wndHeaderValue.clear();
		});
		HorizontalLayout wndHeaderBar = new HorizontalLayout(wndHeaderName, wndHeaderValue, wndAddHeader);
		wndHeaderBar.setAlignItems(FlexComponent.Alignment.BASELINE);
		wndHeaders.addColumn(MimeHeader::getName).setHeader("Name");
		wndHeaders.addColumn(MimeHeader::getValue).setHeader("Value");
		// Each row's button removes its header from the working list and reloads the grid.
		wndHeaders.addComponentColumn(h -> ConditionsEditor.button(VaadinIcon.TRASH, "Remove",
				() -> { headers.remove(h); wndHeaders.setItems(headers); })).setAutoWidth(true).setFlexGrow(0);
		wndHeaders.setHeight("240px");
		addTab("Headers", wndHeaderBar, wndHeaders);

		// The library is loaded once for each form instance, so an attachment uploaded after the
		// form opens is not offered here until the form is built again.
		List<StoredAttachmentItem> library = attachments.list();
		MultiSelectComboBox<StoredAttachmentItem> wndAttachments = new MultiSelectComboBox<>("Library attachments", library);
		wndAttachments.setItemLabelGenerator(StoredAttachmentItem::getName);
		wndAttachments.setWidthFull();
		// Selected library items become AttachmentEntry pairs of id and file name. In the other
		// direction, each library item is kept when some stored entry has its id. So an entry
		// whose id is no longer in the library drops out: stored entries for ids a and x, with
		// only a in the library, show just a, and saving then writes back only a.
		binder.forField(wndAttachments).withConverter(
				set -> set.stream().map(a -> new AttachmentEntry(a.getId(), a.getFileName())).toList(),
				(List<AttachmentEntry> list) -> library.stream().filter(a -> list.stream()
						.anyMatch(entry -> entry.attachmentId().equals(a.getId()))).collect(Collectors.toSet()))
				.bind("attachments");
		addTab("Attachments", wndAttachments);

		Checkbox wndProtection = new Checkbox("Limit the replies to each sender");
		binder.bind(wndProtection, "protectionEnabled");
		IntegerField wndMax = number("At most this many replies", "protectionMax");
		IntegerField wndInterval = number("Every", "protectionInterval");
		Select<IntervalUnitType> wndPer = new Select<>();
		wndPer.setItems(IntervalUnitType.values());
		// Unit labels come from the enum name, so DAY shows as "day(s)".
		wndPer.setItemLabelGenerator(u -> u.name().toLowerCase() + "(s)");
		wndPer.setAriaLabel("Interval unit");
		binder.forField(wndPer).asRequired("Choose the interval unit.").bind("protectionPer");
		HorizontalLayout wndLimit = new HorizontalLayout(wndMax, wndInterval, wndPer);
		wndLimit.setAlignItems(FlexComponent.Alignment.BASELINE);
		// The limit row is enabled only while the checkbox is ticked, but its fields stay bound
		// either way.
		wndProtection.addValueChangeListener(e -> wndLimit.setEnabled(e.getValue()));
		addTab("Protection", wndProtection, wndLimit);
	}

	/**
	 * Creates an integer field with step buttons, bound to property, required and checked to be 1
	 * or more. The label is reused in both error messages, for example "Every: enter 1 or more."
	 */
	private IntegerField number(String label, String property) {
		IntegerField wndNumber = new IntegerField(label);
		wndNumber.setMin(1);
		wndNumber.setStepButtonsVisible(true);
		binder.forField(wndNumber).asRequired(label + ": enter a number.")
				.withValidator(v -> v >= 1, label + ": enter 1 or more.").bind(property);
		return wndNumber;
	}

	/**
	 * Copies the item's headers into the working list instead of adopting the item's own list, so
	 * form edits leave the item untouched until write.
	 */
	@Override
	protected void read(AutoresponderRuleItem item) {
		headers.clear();
		headers.addAll(item.getHeaders());
		wndHeaders.setItems(headers);
	}

	/**
	 * Gives the item an unmodifiable snapshot, so later edits to the working list do not change
	 * the saved item.
	 */
	@Override
	protected void write(AutoresponderRuleItem item) {
		item.setHeaders(List.copyOf(headers));
	}

}

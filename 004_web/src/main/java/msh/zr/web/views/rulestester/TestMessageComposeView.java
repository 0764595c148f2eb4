/*
 * A routed Vaadin view for composing a test email: sender, recipients, subject, an HTML or plain
 * body, custom MIME headers and attachments. It runs the message through the rules tester. Each
 * time the view is entered, beforeEnter takes a seed message from ComposeSeedHolder and overwrites
 * every form field from it, or resets the fields to blanks and the current time when there is no
 * seed. Headers and attachments live in plain lists wrapped by ListDataProviders, so each change
 * to a list must be followed by refreshAll before the grids show it. Sending builds a TestMessage
 * from the form and assembles a fresh RulesTesterService with per-call context, settings, license
 * and directory data. It then stores the processed result at the front of TestMessageStore and
 * returns to the tester list.
 */
package msh.zr.web.views.rulestester;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datetimepicker.DateTimePicker;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.streams.UploadHandler;

import jakarta.annotation.security.PermitAll;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import msh.app.lib.Attachment;
import msh.app.lib.AttachmentCollection;
import msh.app.lib.MimeHeader;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.license.LicenseType;
import msh.app.lib.protector.ThresholdProtector;
import msh.app.lib.rulestester.MessageFromTestMessageFactory;
import msh.app.lib.rulestester.RulesTesterAttachmentLoaderService;
import msh.app.lib.rulestester.RulesTesterAttachmentSaverService;
import msh.app.lib.rulestester.RulesTesterDirectoryServiceCacheQueryService;
import msh.app.lib.rulestester.RulesTesterProcessRunnerService;
import msh.app.lib.rulestester.RulesTesterSendMessageService;
import msh.app.lib.rulestester.RulesTesterService;
import msh.app.lib.rulestester.TestMessage;
import msh.app.lib.settings.PostfixMilterSettings;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.userattributes.DomainAttributesList;
import msh.app.lib.userattributes.GroupAttributesList;
import msh.app.lib.userattributes.UserAttributes;
import msh.app.lib.userattributes.UsersAttributesList;
import msh.app.license.lib.License;
import msh.app.license.lib.LicenseValid;
import msh.lib.base.ContextAdapter;
import msh.lib.base.EnvContextAdapter;
import msh.lib.base.iface.IEnvContext;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.ComposeSeedHolder;
import msh.zr.web.service.DomainAttributesService;
import msh.zr.web.service.GroupAttributesService;
import msh.zr.web.service.PostfixMilterSettingsService;
import msh.zr.web.service.RulesTesterThresholdHolder;
import msh.zr.web.service.TemplateContentConverter;
import msh.zr.web.service.TestMessageStore;
import msh.zr.web.service.UserAttributesService;
import msh.zr.web.views.Breadcrumb;
import msh.zr.web.views.ContentColumn;
import msh.zr.web.views.MainLayout;
import msh.zr.web.views.templates.QuillEditor;

@Route(value = "rules-tester/compose", layout = MainLayout.class)
@PageTitle("New Test Message - MSH Zimbra Rules")
@PermitAll
public class TestMessageComposeView extends VerticalLayout implements BeforeEnterObserver {

    /**
     * Injected services; the user, group and domain attribute services feed both the recipient
     * suggestions at construction and the directory lookups built at send time.
     */
    private final PostfixMilterSettingsService postfixMilterSettingsService;
    private final TestMessageStore testMessageStore;
    private final UserAttributesService userAttributesService;
    private final GroupAttributesService groupAttributesService;
    private final DomainAttributesService domainAttributesService;
    private final ComposeSeedHolder composeSeedHolder;
    private final RulesTesterThresholdHolder thresholdHolder;
    private final TemplateContentConverter converter;

    /**
     * Form components are created once per view instance and reused across navigations;
     * populateFromSeed rewrites each of them on entry, so nothing from an earlier visit survives.
     */
    private final DateTimePicker wndDateTime = new DateTimePicker("Sent date");
    private final ComboBox<String> wndComboBoxFrom = new ComboBox<>("From");
    private final ComboBox<String> wndComboBoxTo = new ComboBox<>("To");
    private final ComboBox<String> wndComboBoxCc = new ComboBox<>("Cc");
    private final ComboBox<String> wndComboBoxBcc = new ComboBox<>("Bcc");
    private final TextField wndTextFieldSubject = new TextField("Subject");
    private final RadioButtonGroup<ContentFormatType> wndRadioBodyType = new RadioButtonGroup<>("Body type");
    private final QuillEditor wndQuillEditor = new QuillEditor();
    private final TextArea wndTextAreaBody = new TextArea("Body");

    /**
     * Backing list for the headers grid; the data provider reads this same list, so edits here
     * only appear after headersDataProvider.refreshAll().
     */
    private final List<MimeHeader> headers = new java.util.ArrayList<>();
    private final ListDataProvider<MimeHeader> headersDataProvider = new ListDataProvider<>(headers);
    private final Grid<MimeHeader> wndHeadersGrid = new Grid<>();

    /**
     * Backing list for the attachments grid, with the same refresh rule as the headers list.
     */
    private final List<Attachment> attachments = new java.util.ArrayList<>();
    private final ListDataProvider<Attachment> attachmentsDataProvider = new ListDataProvider<>(attachments);
    private final Grid<Attachment> wndAttachmentsGrid = new Grid<>();

    /**
     * Message the form was seeded from, or null for a fresh compose; sendMessage reuses its
     * message id and final trace.
     */
    private TestMessage seed;

    /**
     * Builds the whole layout once; the recipient combos are filled here from the user list, so
     * users added later are not suggested until a new view instance is created.
     */
    public TestMessageComposeView(PostfixMilterSettingsService postfixMilterSettingsService,
                                  TestMessageStore testMessageStore,
                                  UserAttributesService userAttributesService,
                                  GroupAttributesService groupAttributesService,
                                  DomainAttributesService domainAttributesService,
                                  ComposeSeedHolder composeSeedHolder,
                                  RulesTesterThresholdHolder thresholdHolder,
                                  TemplateContentConverter converter) {
        this.postfixMilterSettingsService = postfixMilterSettingsService;
        this.testMessageStore = testMessageStore;
        this.userAttributesService = userAttributesService;
        this.groupAttributesService = groupAttributesService;
        this.domainAttributesService = domainAttributesService;
        this.composeSeedHolder = composeSeedHolder;
        this.thresholdHolder = thresholdHolder;
        this.converter = converter;
        setSizeFull();
        addClassNames("box-border", "p-m", "gap-s");
        configureRecipientCombos();
        add(
            OnlineHelpLinks.header("New test message", ZrHelpPage.RULES_TESTER_COMPOSE),
            new ContentColumn("720px", buildHeader(), buildForm(), buildButtonBar())
        );
    }

    /**
     * Runs on every navigation into the route, after construction, so the seed is read per visit
     * rather than per instance.
     */
    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        seed = composeSeedHolder.consume();
        populateFromSeed();
    }

    /**
     * Suggestion items are the distinct non-blank user emails; labels go into a LinkedHashMap with
     * putIfAbsent, so when two users share an email the first one listed supplies the label.
     * Example: users Ann and Bob both at a@x give the single item a@x labelled "Ann <a@x>".
     */
    private void configureRecipientCombos() {
        List<UserAttributes> users = userAttributesService.list();
        List<String> emails = users.stream()
            .map(UserAttributes::email)
            .filter(this::notBlank)
            .distinct()
            .toList();
        Map<String, String> displayByEmail = new LinkedHashMap<>();
        users.stream()
            .filter(u -> notBlank(u.email()))
            .forEach(u -> displayByEmail.putIfAbsent(u.email(), userLabel(u)));
        List.of(wndComboBoxFrom, wndComboBoxTo, wndComboBoxCc, wndComboBoxBcc)
            .forEach(combo -> setupRecipientCombo(combo, emails, displayByEmail));
    }

    /**
     * Custom values are allowed but only kept because the listener writes the typed text back as
     * the value; the label generator falls back to the raw address for such entries, so typing
     * ext@y shows "ext@y".
     */
    private void setupRecipientCombo(ComboBox<String> combo, List<String> emails, Map<String, String> displayByEmail) {
        combo.setWidthFull();
        combo.setAllowCustomValue(true);
        combo.setClearButtonVisible(true);
        combo.setItems(emails);
        combo.setItemLabelGenerator(email -> displayByEmail.getOrDefault(email, email));
        combo.addCustomValueSetListener(e -> combo.setValue(e.getDetail()));
    }

    private HorizontalLayout buildHeader() {
        return new Breadcrumb()
            .link("Rules Tester", RulesTesterView.class)
            .current("New message");
    }

    /**
     * Four tabs: From, To, subject and body on Message; sent date, Cc and Bcc on Advanced; then
     * Headers and Attachments grids.
     */
    private TabSheet buildForm() {
        wndDateTime.setWidthFull();
        wndTextFieldSubject.setWidthFull();
        VerticalLayout wndTabMessage = new VerticalLayout(wndComboBoxFrom, wndComboBoxTo, wndTextFieldSubject, buildBodySection());
        wndTabMessage.setPadding(false);
        wndTabMessage.setSpacing(false);
        VerticalLayout wndTabAdvanced = new VerticalLayout(wndDateTime, wndComboBoxCc, wndComboBoxBcc);
        wndTabAdvanced.setPadding(false);
        wndTabAdvanced.setSpacing(false);
        TabSheet wndTabs = new TabSheet();
        wndTabs.setWidthFull();
        wndTabs.add("Message", wndTabMessage);
        wndTabs.add("Advanced", wndTabAdvanced);
        wndTabs.add("Headers", buildHeadersTab());
        wndTabs.add("Attachments", buildAttachmentsTab());
        return wndTabs;
    }

    /**
     * Both body editors stay in the layout and keep their contents; the radio only decides which
     * one is visible and which one sendMessage reads. HTML is the default, and updateBodyEditor is
     * called at the end so the initial visibility matches it.
     */
    private VerticalLayout buildBodySection() {
        wndRadioBodyType.setItems(ContentFormatType.HTML, ContentFormatType.TEXT);
        wndRadioBodyType.setItemLabelGenerator(type -> type == ContentFormatType.HTML ? "Html" : "Text");
        wndRadioBodyType.setValue(ContentFormatType.HTML);
        wndRadioBodyType.addValueChangeListener(e -> updateBodyEditor());
        wndQuillEditor.setWidthFull();
        wndTextAreaBody.setLabel(null);
        wndTextAreaBody.setWidthFull();
        wndTextAreaBody.setMinHeight("240px");
        VerticalLayout section = new VerticalLayout(wndRadioBodyType, wndQuillEditor, wndTextAreaBody);
        section.setPadding(false);
        section.setSpacing(false);
        updateBodyEditor();
        return section;
    }

    /**
     * Only visibility changes: text in the hidden editor is kept but ignored when sending.
     */
    private void updateBodyEditor() {
        boolean html = wndRadioBodyType.getValue() == ContentFormatType.HTML;
        wndQuillEditor.setVisible(html);
        wndTextAreaBody.setVisible(!html);
    }

    /**
     * The Remove button is enabled only while a row is selected; each uploaded file is read fully
     * into memory and appended as an Attachment with its name, bytes and content type.
     */
    private VerticalLayout buildAttachmentsTab() {
        wndAttachmentsGrid.addColumn(Attachment::fileName).setHeader("File name").setAutoWidth(true);
        wndAttachmentsGrid.addColumn(Attachment::contentType).setHeader("Content type").setAutoWidth(true);
        wndAttachmentsGrid.addColumn(Attachment::size).setHeader("Size (bytes)").setAutoWidth(true);
        wndAttachmentsGrid.setDataProvider(attachmentsDataProvider);
        wndAttachmentsGrid.setHeight("240px");
        Button wndButtonRemove = new Button("Remove", VaadinIcon.TRASH.create());
        wndButtonRemove.setEnabled(false);
        wndAttachmentsGrid.addSelectionListener(e ->
            wndButtonRemove.setEnabled(e.getFirstSelectedItem().isPresent())
        );
        // Removes the first attachment equal to the selection, then clears the selection so Remove
        // disables itself again.
        wndButtonRemove.addClickListener(e ->
            wndAttachmentsGrid.getSelectedItems().stream().findFirst().ifPresent(existing -> {
                attachments.remove(existing);
                wndAttachmentsGrid.deselectAll();
                attachmentsDataProvider.refreshAll();
            })
        );
        // The in-memory handler runs once per file, so a multi-file upload appends one grid row
        // per file.
        Upload wndUpload = new Upload(UploadHandler.inMemory((metadata, data) -> {
            attachments.add(Attachment.of(metadata.fileName(), data, metadata.contentType()));
            attachmentsDataProvider.refreshAll();
        }));
        wndUpload.setDropAllowed(false);
        Button wndButtonUpload = new Button("Upload files...", VaadinIcon.UPLOAD.create());
        wndUpload.setUploadButton(wndButtonUpload);
        wndUpload.getStyle()
            .set("border", "none")
            .set("padding", "0")
            .set("margin", "0");
        // Hides the upload component's own file list through its slot, leaving the grid as the
        // only place files are shown.
        wndUpload.getElement().executeJs("this.querySelector('[slot=\"file-list\"]').style.display='none';");
        // Clears the upload's internal file list once every file has finished, so the next upload
        // starts empty.
        wndUpload.addAllFinishedListener(e -> wndUpload.clearFileList());
        HorizontalLayout wndToolbar = new HorizontalLayout(wndUpload, wndButtonRemove);
        wndToolbar.setAlignItems(FlexComponent.Alignment.CENTER);
        VerticalLayout pane = new VerticalLayout(wndToolbar, wndAttachmentsGrid);
        pane.setPadding(false);
        pane.setSpacing(true);
        return pane;
    }

    /**
     * Edit and Remove are enabled only with a selection, while double-clicking a row edits it
     * without selecting it first; Add appends to the end of the list.
     */
    private VerticalLayout buildHeadersTab() {
        wndHeadersGrid.addColumn(MimeHeader::getName).setHeader("Name").setAutoWidth(true);
        wndHeadersGrid.addColumn(MimeHeader::getValue).setHeader("Value").setAutoWidth(true);
        wndHeadersGrid.setDataProvider(headersDataProvider);
        wndHeadersGrid.setHeight("240px");
        Button wndButtonAdd = new Button("Add...", VaadinIcon.PLUS.create());
        Button wndButtonEdit = new Button("Edit...", VaadinIcon.EDIT.create());
        Button wndButtonRemove = new Button("Remove", VaadinIcon.TRASH.create());
        wndButtonEdit.setEnabled(false);
        wndButtonRemove.setEnabled(false);
        wndHeadersGrid.addSelectionListener(e -> {
            boolean selected = e.getFirstSelectedItem().isPresent();
            wndButtonEdit.setEnabled(selected);
            wndButtonRemove.setEnabled(selected);
        });
        // New headers go to the end of the list, so header order follows the order they were
        // added.
        wndButtonAdd.addClickListener(e ->
            openHeaderDialog(null, created -> {
                headers.add(created);
                headersDataProvider.refreshAll();
            })
        );
        // Replaces the header in place by its index so its position is kept; the idx check skips
        // the update if the row left the list while the dialog was open.
        wndButtonEdit.addClickListener(e ->
            wndHeadersGrid.getSelectedItems().stream().findFirst().ifPresent(existing ->
                openHeaderDialog(existing, updated -> {
                    int idx = headers.indexOf(existing);
                    if (idx >= 0) {
                        headers.set(idx, updated);
                        headersDataProvider.refreshAll();
                        // Reselecting the replacement keeps Edit and Remove enabled, since the old
                        // object is no longer in the list.
                        wndHeadersGrid.select(updated);
                    }
                })
            )
        );
        // Same in-place replacement as Edit, keyed on the double-clicked item instead of the
        // selection.
        wndHeadersGrid.addItemDoubleClickListener(e ->
            openHeaderDialog(e.getItem(), updated -> {
                int idx = headers.indexOf(e.getItem());
                if (idx >= 0) {
                    headers.set(idx, updated);
                    headersDataProvider.refreshAll();
                    wndHeadersGrid.select(updated);
                }
            })
        );
        wndButtonRemove.addClickListener(e ->
            wndHeadersGrid.getSelectedItems().stream().findFirst().ifPresent(existing -> {
                headers.remove(existing);
                wndHeadersGrid.deselectAll();
                headersDataProvider.refreshAll();
            })
        );
        HorizontalLayout wndToolbar = new HorizontalLayout(wndButtonAdd, wndButtonEdit, wndButtonRemove);
        wndToolbar.setAlignItems(FlexComponent.Alignment.CENTER);
        VerticalLayout pane = new VerticalLayout(wndToolbar, wndHeadersGrid);
        pane.setPadding(false);
        pane.setSpacing(true);
        return pane;
    }

    /**
     * Shared add/edit dialog: a null existing means add mode with empty fields, and the caller's
     * onSave decides whether the result is appended or replaces a row. OK leaves the dialog open
     * and flags the name when it is blank; otherwise the name is trimmed and the value is kept as
     * typed. Example: "  X-Test " becomes X-Test.
     */
    private void openHeaderDialog(MimeHeader existing, java.util.function.Consumer<MimeHeader> onSave) {
        Dialog wndDialog = new Dialog();
        wndDialog.setHeaderTitle(Objects.isNull(existing) ? "Add header" : "Edit header");
        wndDialog.setWidth("480px");
        TextField wndTextFieldName = new TextField("Name");
        wndTextFieldName.setWidthFull();
        wndTextFieldName.setPlaceholder("X-Mailer");
        wndTextFieldName.setValue(Objects.isNull(existing) ? "" : nullToEmpty(existing.getName()));
        TextField wndTextFieldValue = new TextField("Value");
        wndTextFieldValue.setWidthFull();
        wndTextFieldValue.setValue(Objects.isNull(existing) ? "" : nullToEmpty(existing.getValue()));
        VerticalLayout wndDialogContent = new VerticalLayout(wndTextFieldName, wndTextFieldValue);
        wndDialogContent.setPadding(false);
        wndDialogContent.setSpacing(false);
        wndDialog.add(wndDialogContent);
        Button wndButtonOk = new Button("OK");
        wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        wndButtonOk.addClickListener(e -> {
            String name = wndTextFieldName.getValue();
            if (Objects.isNull(name) || name.isBlank()) {
                wndTextFieldName.setInvalid(true);
                wndTextFieldName.setErrorMessage("Name is required");
                return;
            }
            onSave.accept(MimeHeader.of(name.trim(), nullToEmpty(wndTextFieldValue.getValue())));
            wndDialog.close();
        });
        Button wndButtonCancel = new Button("Cancel", e -> wndDialog.close());
        wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);
        OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.RULES_TESTER_COMPOSE);
        wndDialog.open();
    }

    /**
     * Send runs the rules tester and then navigates away; Cancel navigates back without storing
     * anything.
     */
    private HorizontalLayout buildButtonBar() {
        Button wndButtonSend = new Button("Send", VaadinIcon.PAPERPLANE.create());
        wndButtonSend.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        wndButtonSend.addClickListener(e -> sendMessage());
        Button wndButtonCancel = new Button("Cancel", e -> navigateBack());
        HorizontalLayout bar = new HorizontalLayout(wndButtonSend, wndButtonCancel);
        bar.setAlignItems(FlexComponent.Alignment.CENTER);
        return bar;
    }

    /**
     * Resets every field from the seed, or to blanks when there is none; the sent date falls back
     * to the current local time. Text mode is chosen only when the seed's HTML is blank and its
     * text is not: HTML "" with text "hi" gives TEXT, and any non-blank HTML gives HTML. Both
     * editors receive their seed value whichever is shown.
     */
    private void populateFromSeed() {
        wndDateTime.setValue(!Objects.isNull(seed) && !Objects.isNull(seed.sentDate())
            ? seed.sentDate().toLocalDateTime()
            : ZonedDateTime.now().toLocalDateTime());
        setRecipient(wndComboBoxFrom, Objects.isNull(seed) ? "" : seed.from());
        setRecipient(wndComboBoxTo, Objects.isNull(seed) ? "" : seed.to());
        setRecipient(wndComboBoxCc, Objects.isNull(seed) ? "" : seed.cc());
        setRecipient(wndComboBoxBcc, Objects.isNull(seed) ? "" : seed.bcc());
        wndTextFieldSubject.setValue(Objects.isNull(seed) ? "" : nullToEmpty(seed.subject()));
        String seedHtml = Objects.isNull(seed) ? "" : nullToEmpty(seed.html());
        String seedText = Objects.isNull(seed) ? "" : nullToEmpty(seed.text());
        boolean useText = seedHtml.isBlank() && !seedText.isBlank();
        wndRadioBodyType.setValue(useText ? ContentFormatType.TEXT : ContentFormatType.HTML);
        wndQuillEditor.setValue(seedHtml);
        wndTextAreaBody.setValue(seedText);
        updateBodyEditor();
        // Focus moves to the body start only for a seed that carries a body, leaving a blank
        // compose unfocused.
        if (!Objects.isNull(seed) && (!seedHtml.isBlank() || !seedText.isBlank())) {
            focusBodyStart(useText);
        }
        // The lists are cleared before refilling, because the same view instance may be entered
        // again with a different seed.
        headers.clear();
        if (!Objects.isNull(seed) && !Objects.isNull(seed.headerCollection())) {
            headers.addAll(seed.headerCollection());
        }
        headersDataProvider.refreshAll();
        attachments.clear();
        if (!Objects.isNull(seed) && !Objects.isNull(seed.attachmentsCollection())) {
            attachments.addAll(seed.attachmentsCollection());
        }
        attachmentsDataProvider.refreshAll();
    }

    /**
     * In text mode the browser call is deferred with requestAnimationFrame until the text area has
     * rendered, then puts the caret at position 0 and scrolls to the top; HTML mode delegates to
     * the editor's own focusStart.
     */
    private void focusBodyStart(boolean textMode) {
        if (textMode) {
            wndTextAreaBody.getElement().executeJs(
                "requestAnimationFrame(() => { const input = this.inputElement; if (input) { input.focus(); input.setSelectionRange(0, 0); input.scrollTop = 0; } })"
            );
        } else {
            wndQuillEditor.focusStart();
        }
    }

    /**
     * Blank or null addresses clear the combo instead of setting an empty string as its value.
     */
    private void setRecipient(ComboBox<String> combo, String email) {
        if (!Objects.isNull(email) && !email.isBlank()) {
            combo.setValue(email);
        } else {
            combo.clear();
        }
    }

    /**
     * The visible editor is the source: its content is kept and the converter derives the other
     * format from it, so the message always carries both an HTML and a text body. The status is
     * "Sent", the id comes from the seed or a random UUID, and the picker's local time is given
     * the server's default zone.
     */
    private void sendMessage() {
        boolean isHtml = wndRadioBodyType.getValue() == ContentFormatType.HTML;
        String htmlBody;
        String textBody;
        if (isHtml) {
            htmlBody = nullToEmpty(wndQuillEditor.getValue());
            textBody = converter.htmlToText(htmlBody);
        } else {
            textBody = nullToEmpty(wndTextAreaBody.getValue());
            htmlBody = converter.textToHtml(textBody);
        }
        // Headers are copied into a new list so later edits on the form do not change the built
        // message.
        TestMessage item = new TestMessage(
            "Sent",
            Objects.isNull(seed) ? UUID.randomUUID().toString() : seed.messageId(),
            Objects.isNull(seed) ? "" : nullToEmpty(seed.finalTrace()),
            // A cleared picker leaves the sent date empty; the message then takes the time of sending.
            Objects.isNull(wndDateTime.getValue()) ? null : wndDateTime.getValue().atZone(ZoneId.systemDefault()),
            recipientValue(wndComboBoxFrom),
            recipientValue(wndComboBoxTo),
            recipientValue(wndComboBoxCc),
            recipientValue(wndComboBoxBcc),
            wndTextFieldSubject.getValue(),
            htmlBody,
            textBody,
            new MimeHeaderCollection(new ArrayList<>(headers)),
            buildAttachmentCollection()
        );
        // A fresh context holding an environment adapter is created for each send and is not
        // shared between sends.
        ContextAdapter context = new ContextAdapter();
        EnvContextAdapter envContext = new EnvContextAdapter();
        context.put(IEnvContext.class, envContext);
        PostfixMilterSettings postfixMilterSettings = postfixMilterSettingsService.buildSettings();
        // The license is built here rather than loaded: it is marked valid with type FULL
        // regardless of any installed license.
        License license = new License();
        license.setLicenseValid(new LicenseValid(true, "Valid for testing"));
        license.setLicenseType(LicenseType.FULL);
        ThresholdProtector thresholdProtector = thresholdHolder.get();
        // Directory data is read from the services at send time, so it reflects users, groups and
        // domains changed after the view opened, unlike the recipient suggestions.
        RulesTesterDirectoryServiceCacheQueryService directoryServiceCacheQueryService =
            new RulesTesterDirectoryServiceCacheQueryService(
                new UsersAttributesList(userAttributesService.list()),
                new GroupAttributesList(groupAttributesService.list()),
                new DomainAttributesList(domainAttributesService.list())
            );
        // Any message the send service passes to this callback is also placed at the front of the
        // store.
        RulesTesterSendMessageService sendMessageService = new RulesTesterSendMessageService(testMessageStore::addFirst);
        RulesTesterService rulesTesterService = new RulesTesterService(
            context,
            postfixMilterSettings,
            license,
            directoryServiceCacheQueryService,
            thresholdProtector,
            sendMessageService,
            new RulesTesterProcessRunnerService(),
            new RulesTesterAttachmentSaverService(),
            new RulesTesterAttachmentLoaderService()
        );
        // The store may therefore gain more than one entry per send: messages from the send
        // callback plus the processed result added below.
        TestMessage processedMessage = rulesTesterService.proceed(MessageFromTestMessageFactory.build(item));
        testMessageStore.addFirst(processedMessage);
        navigateBack();
    }

    /**
     * Returns to the tester list view; both Send and Cancel end here.
     */
    private void navigateBack() {
        UI.getCurrent().navigate(RulesTesterView.class);
    }

    /**
     * Copies the current attachments into a new collection for the message being sent.
     */
    private AttachmentCollection buildAttachmentCollection() {
        AttachmentCollection collection = new AttachmentCollection();
        collection.addAll(attachments);
        return collection;
    }

    /**
     * Maps an empty combo to "" so TestMessage never receives a null address.
     */
    private static String recipientValue(ComboBox<String> combo) {
        return nullToEmpty(combo.getValue());
    }

    /**
     * Prefers the trimmed display name, otherwise first and last name joined, and appends the
     * email in angle brackets. Example: no display name, first "Ann", last null, email a@x gives
     * "Ann <a@x>"; with no names at all the label is just a@x.
     */
    private static String userLabel(UserAttributes user) {
        String name = Objects.isNull(user.displayName()) ? "" : user.displayName().trim();
        if (name.isBlank()) {
            String first = Objects.isNull(user.firstName()) ? "" : user.firstName().trim();
            String last = Objects.isNull(user.lastName()) ? "" : user.lastName().trim();
            name = (first + " " + last).trim();
        }
        String email = nullToEmpty(user.email());
        if (name.isBlank()) {
            return email;
        }
        return name + (email.isBlank() ? "" : " <" + email + ">");
    }

    /**
     * Filter used for user emails: rejects null as well as empty or whitespace-only strings.
     */
    private boolean notBlank(String value) {
        return !Objects.isNull(value) && !value.isBlank();
    }

    /**
     * Normalises null to "" so callers can call isBlank or store the value without null checks.
     */
    private static String nullToEmpty(String s) {
        return Objects.isNull(s) ? "" : s;
    }
}

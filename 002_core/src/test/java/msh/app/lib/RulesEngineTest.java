package msh.app.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryService;
import msh.app.lib.license.LicenseType;
import msh.app.lib.req.ReqDescCollection;
import msh.app.lib.req.desc.AttachmentsCountReqDesc;
import msh.app.lib.req.desc.MessageSizeReqDesc;
import msh.app.lib.req.desc.MessageTypeReqDesc;
import msh.app.lib.req.desc.SchedulerReqDesc;
import msh.app.lib.req.desc.TemplateReqDesc;
import msh.app.lib.req.desc.TimeRangeReqDesc;
import msh.app.lib.req.iface.IReqDesc;
import msh.app.lib.settings.IPostfixMilterSettingsProvider;
import msh.app.lib.settings.PostfixMilterSettings;
import msh.app.lib.settings.RuleBase;
import msh.app.lib.settings.SignaturePositionPatterns;
import msh.app.lib.settings.autoresponderrules.AutoresponderRules;
import msh.app.lib.settings.disclaimerrules.DisclaimerRule;
import msh.app.lib.settings.disclaimerrules.DisclaimerRules;
import msh.app.lib.settings.policyrules.PolicyRules;
import msh.app.lib.settings.signaturerules.SignatureRule;
import msh.app.lib.settings.signaturerules.SignatureRules;
import msh.app.lib.templates.Template;
import msh.app.lib.templates.TemplateCollection;
import msh.app.lib.userattributes.DomainAttributesList;
import msh.app.lib.userattributes.GroupAttributesList;
import msh.app.lib.userattributes.UserAttributes;
import msh.app.lib.userattributes.UsersAttributesList;
import msh.app.license.lib.License;
import msh.app.license.lib.LicenseValid;
import msh.lib.base.ContextAdapter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RulesEngineTest {

    private static final String TEXT = """
            From: john@example.com
            To: mary@example.com
            Subject: Hello
            Content-Type: text/plain; charset=utf-8

            Hi Mary,
            see you.
            """;

    private static final String HTML = """
            From: john@example.com
            To: mary@example.com
            Subject: Re: Hello
            Content-Type: text/html; charset=utf-8

            <html><body><p>Thanks!</p></body></html>
            """;

    private static final String WITH_ATTACHMENTS = """
            From: john@example.com
            To: mary@example.com
            Subject: Fwd: Report
            MIME-Version: 1.0
            Content-Type: multipart/mixed; boundary="b1"

            --b1
            Content-Type: text/plain; charset=utf-8

            Report attached.
            --b1
            Content-Type: application/pdf; name="a.pdf"
            Content-Disposition: attachment; filename="a.pdf"
            Content-Transfer-Encoding: base64

            JVBERi0xLjQK
            --b1
            Content-Type: text/csv; name="b.csv"
            Content-Disposition: attachment; filename="b.csv"

            x,y
            --b1--
            """;

    private final ContextAdapter context = new ContextAdapter();
    private final PostfixMilterSettings settings = new PostfixMilterSettings();
    private final License license = new License();

    @BeforeEach
    void setUp() {
        TemplateCollection templates = new TemplateCollection();
        templates.putTemplate(template("sig", "-- \n{{first_name}} {{last_name}}"));
        templates.putTemplate(template("disc", "This message is confidential."));
        settings.setTemplatesDescCollection(templates);
        settings.setPolicyRules(new PolicyRules());
        settings.setSignatureRules(new SignatureRules());
        settings.setDisclaimerRules(new DisclaimerRules());
        settings.setAutoresponderRules(new AutoresponderRules());
        settings.setSignaturePositionPatterns(new SignaturePositionPatterns());
        context.put(IPostfixMilterSettingsProvider.class, (IPostfixMilterSettingsProvider) () -> settings);
        UserAttributes john = UserAttributes.builder().email("John@Example.com").firstName("John").lastName("Smith").build();
        context.put(DirectoryServiceCacheQueryService.class, new DirectoryServiceCacheQueryService() {
            public UsersAttributesList getUsersAttributesList() { return new UsersAttributesList(List.of(john)); }
            public GroupAttributesList getGroupAttributesList() { return new GroupAttributesList(); }
            public DomainAttributesList getDomainAttributesList() { return new DomainAttributesList(); }
        });
        license.setLicenseValid(new LicenseValid(true, null));
        license.setLicenseType(LicenseType.FULL);
    }

    @Test
    void signatureRuleInsertsTemplateWithUserAttributes() throws Exception {
        signatureRule(new ReqDescCollection(AnyOrAllType.ALL), always());

        Message message = run(TEXT);

        assertEquals("Hi Mary,\nsee you.\n-- \nJohn Smith", body(message));
        assertTrue(message.getTrace().contains("Signature rule 'sig rule': template inserted."));
    }

    @Test
    void exceptionOrScheduleStopsTheSignature() throws Exception {
        SignatureRule rule = signatureRule(new ReqDescCollection(AnyOrAllType.ALL), always());
        rule.setExceptions(reqs(AnyOrAllType.ANY, new MessageTypeReqDesc(MessageType.REPLY), new MessageTypeReqDesc(MessageType.NEW)));
        assertEquals("Hi Mary,\nsee you.\n", body(run(TEXT)));

        rule.setExceptions(new ReqDescCollection(AnyOrAllType.ANY));
        rule.setScheduler(SchedulerReqDesc.builder().alwaysOn(false).timeZone("UTC").customEntries(List.of(
                TimeRangeReqDesc.builder().timeRangeEnabled(true).dateFrom(LocalDate.of(2020, 1, 1))
                        .dateTo(LocalDate.of(2020, 12, 31)).allDay(true).pattern(TimeRangePattern.NO).build())).build());
        Message message = run(TEXT);
        assertEquals("Hi Mary,\nsee you.\n", body(message));
        assertTrue(message.getTrace().contains("outside its schedule"));
    }

    @Test
    void inactiveRuleOrInvalidLicenseChangesNothing() throws Exception {
        SignatureRule rule = signatureRule(new ReqDescCollection(AnyOrAllType.ALL), always());
        license.setLicenseValid(new LicenseValid(false, "License key has expired."));
        Message message = run(TEXT);
        assertEquals("Hi Mary,\nsee you.\n", body(message));
        assertTrue(message.getTrace().contains("License key has expired."));

        license.setLicenseValid(new LicenseValid(true, null));
        rule.setActive(false);
        assertEquals("Hi Mary,\nsee you.\n", body(run(TEXT)));
    }

    @Test
    void disclaimerGoesOnTopOnceWithNoDuplicates() throws Exception {
        DisclaimerRule rule = new DisclaimerRule("disc rule");
        rule.setActive(true);
        rule.setScheduler(always());
        rule.setTemplate(new TemplateReqDesc("disc", EncodingConvertType.ENCODING_FROM_MESSAGE));
        rule.setPosition(DisclaimerPositionType.TOP);
        rule.setNoDuplicatesEnabled(true);
        rule.setNoDuplicatesSensitivity(100);
        settings.getDisclaimerRules().getActions().add(rule);

        Message once = run(HTML);
        String html = body(once);
        assertTrue(html.startsWith("<html><body><p>This message is confidential.</p><p>Thanks!</p>"), html);

        Message twice = run(serialize(once));
        assertEquals(html, body(twice));
        assertTrue(twice.getTrace().contains("already has this disclaimer"));
    }

    @Test
    void eachConditionTypeDecidesBothWays() throws Exception {
        assertMatches(true, new AttachmentsCountReqDesc(2, ComparisonType.EQ), WITH_ATTACHMENTS);
        assertMatches(false, new AttachmentsCountReqDesc(1, ComparisonType.LE), WITH_ATTACHMENTS);
        assertMatches(true, new MessageSizeReqDesc(1, SizeUnit.KB, ComparisonType.LT), TEXT);
        assertMatches(false, new MessageSizeReqDesc(100, SizeUnit.B, ComparisonType.LT), TEXT);
        assertMatches(true, new MessageTypeReqDesc(MessageType.FORWARD), WITH_ATTACHMENTS);
        assertMatches(false, new MessageTypeReqDesc(MessageType.NEW), HTML);
    }

    @Test
    void allNeedsEveryConditionAnyNeedsOne() throws Exception {
        IReqDesc met = new MessageTypeReqDesc(MessageType.NEW);
        IReqDesc unmet = new MessageTypeReqDesc(MessageType.REPLY);
        Message message = message(TEXT);
        assertFalse(reqs(AnyOrAllType.ALL, met, unmet).matches(message));
        assertTrue(reqs(AnyOrAllType.ANY, unmet, met).matches(message));
        assertFalse(reqs(AnyOrAllType.ANY, unmet).matches(message));
    }

    @Test
    void dailyScheduleFollowsWeekDaysAndHours() {
        TimeRangeReqDesc entry = TimeRangeReqDesc.builder().timeRangeEnabled(true).dateFrom(LocalDate.of(2026, 1, 1))
                .dateTo(LocalDate.of(2026, 12, 31)).allDay(false).timeFrom(LocalTime.of(8, 0)).timeTo(LocalTime.of(16, 30))
                .pattern(TimeRangePattern.DAILY).weekDays(EnumSet.of(WeekDays.MONDAY)).build();
        SchedulerReqDesc schedule = SchedulerReqDesc.builder().timeZone("Europe/Prague").customEntries(List.of(entry)).build();

        assertTrue(schedule.isOn(java.time.Instant.parse("2026-03-02T15:30:59Z")));  // Monday 16:30:59 in Prague
        assertFalse(schedule.isOn(java.time.Instant.parse("2026-03-02T15:31:00Z")));
        assertFalse(schedule.isOn(java.time.Instant.parse("2026-03-03T10:00:00Z"))); // Tuesday
        assertFalse(schedule.isOn(java.time.Instant.parse("2027-03-01T10:00:00Z"))); // after the date range
    }

    private void assertMatches(boolean expected, IReqDesc condition, String mime) throws Exception {
        settings.setSignatureRules(new SignatureRules());
        signatureRule(reqs(AnyOrAllType.ALL, condition), always());
        Message message = run(mime);
        assertEquals(expected, message.getTrace().contains("template inserted"), condition + " " + message.getTrace());
    }

    private SignatureRule signatureRule(ReqDescCollection conditions, SchedulerReqDesc scheduler) {
        SignatureRule rule = new SignatureRule("sig rule");
        rule.setActive(true);
        rule.setConditions(conditions);
        rule.setScheduler(scheduler);
        rule.setTemplate(new TemplateReqDesc("sig", EncodingConvertType.ENCODING_FROM_MESSAGE),
                new TemplatePosition(TemplatePositionType.BOTTOM, null));
        settings.getSignatureRules().getActions().add(rule);
        return rule;
    }

    private static ReqDescCollection reqs(AnyOrAllType type, IReqDesc... reqs) {
        ReqDescCollection collection = new ReqDescCollection(type);
        collection.addAll(List.of(reqs));
        return collection;
    }

    private static SchedulerReqDesc always() {
        return SchedulerReqDesc.builder().alwaysOn(true).customEntries(new ArrayList<>()).build();
    }

    private static Template template(String id, String text) {
        return Template.builder().id(id).name(id).type(Template.TemplateType.HTML)
                .text(Template.TemplateBody.builder().id(id + "-t").content(text).build())
                .html(Template.TemplateBody.builder().id(id + "-h").content("<p>" + text + "</p>").build())
                .build();
    }

    private Message run(String mime) throws Exception {
        Message message = message(mime);
        new RulesEngine(context, settings, license).proceed(message);
        return message;
    }

    private static Message message(String mime) throws Exception {
        MimeMessage mimeMessage = new MimeMessage(Session.getInstance(new Properties()),
                new ByteArrayInputStream(mime.getBytes(StandardCharsets.UTF_8)));
        return new Message(mimeMessage, new InternetAddress("john@example.com"), List.of(new InternetAddress("mary@example.com")));
    }

    private static String serialize(Message message) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.getMimeMessage().writeTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String body(Message message) throws Exception {
        return message(serialize(message)).getMimeMessage().getContent().toString().replace("\r\n", "\n");
    }

}

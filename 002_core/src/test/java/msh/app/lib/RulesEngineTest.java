/*
 * Tests signature and disclaimer rules, rule conditions and schedules through RulesEngine. The
 * constructor stores a "sig" template with text and HTML bodies using directory placeholders, and
 * a "disc" disclaimer template. It also adds a text pattern that marks a quoted reply header and
 * registers the settings provider and a two-user directory lookup. run() passes a parsed MIME
 * string, its sender and one recipient through a new engine. body() reparses the result with line
 * endings normalized, so tests can compare the trace, body and MIME structure.
 */
package msh.app.lib;

import static msh.app.lib.TestFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import jakarta.mail.Part;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;

import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryService;
import msh.app.lib.req.ReqDescCollection;
import msh.app.lib.req.desc.*;
import msh.app.lib.req.iface.IReqDesc;
import msh.app.lib.rulestester.RulesTesterDirectoryServiceCacheQueryService;
import msh.app.lib.settings.IPostfixMilterSettingsProvider;
import msh.app.lib.settings.PostfixMilterSettings;
import msh.app.lib.settings.disclaimerrules.DisclaimerRule;
import msh.app.lib.settings.signaturerules.SignatureRule;
import msh.app.lib.settings.signaturerules.SignatureRules;
import msh.app.lib.templates.Template;
import msh.app.lib.userattributes.UserAttributes;
import msh.app.lib.userattributes.UsersAttributesList;
import msh.app.license.lib.License;
import msh.app.license.lib.LicenseValid;
import msh.lib.base.ContextAdapter;

import org.junit.jupiter.api.Test;

class RulesEngineTest {

    private static final String TEXT = "From: john@example.com\nSubject: Hello\n\nHi Mary,\nsee you.\n";
    /**
     * The body of TEXT; comparing body() against it means the rule left the message unchanged.
     */
    private static final String UNSIGNED = "Hi Mary,\nsee you.\n";

    /**
     * An alternative message whose text part contains a line that matches the signature position
     * pattern, and whose HTML part has a blockquote.
     */
    private static final String QUOTING = """
            From: John Smith <john@example.com>
            Subject: Re: Lunch
            Message-ID: <orig-123@example.com>
            Content-Type: multipart/alternative; boundary="b"

            --b
            Content-Type: text/plain; charset=us-ascii

            Sounds good.

            On Mon, 1 Jan 2024, Bob wrote:
            > Lunch?

            --b
            Content-Type: text/html; charset=UTF-8

            <html><head><title>x</title></head><body><p>Sounds good.</p><blockquote>Lunch?</blockquote></body></html>
            --b--
            """;

    private static final String HTML = """
            From: john@example.com
            Subject: Re: Hello
            Content-Type: text/html; charset=utf-8

            <html><body><p>Thanks!</p></body></html>
            """;

    /**
     * The "Fwd:" subject and two attachment parts make this the sample for FORWARD and for an
     * attachment count of 2.
     */
    private static final String WITH_ATTACHMENTS = """
            From: john@example.com
            Subject: Fwd: Report
            Content-Type: multipart/mixed; boundary="b1"

            --b1

            Report attached.
            --b1
            Content-Disposition: attachment; filename="a.pdf"

            %PDF
            --b1
            Content-Disposition: attachment; filename="b.csv"

            x,y
            --b1--
            """;

    private final ContextAdapter context = new ContextAdapter();
    private final PostfixMilterSettings settings = emptySettings();
    /**
     * Tests change the license validity and then run again on the same object.
     */
    private final License license = validLicense();

    RulesEngineTest() {
        // {{unknown}} has no value and stays as written. {{ last_name }}, with inner spaces, is
        // still filled, as the HTML check expects.
        settings.getTemplatesDescCollection().putTemplate(Template.builder().id("sig").name("sig")
                .text(Template.TemplateBody.builder()
                        .content("-- \n{{first_name}} {{last_name}}\n{{job_title}} {{unknown}}").build())
                .html(Template.TemplateBody.builder()
                        .content("<div class=\"sig\">{{first_name}} {{ last_name }}, {{job_title}}</div>").build())
                .build());
        settings.getTemplatesDescCollection().putTemplate(Template.builder().id("disc").name("disc")
                .type(Template.TemplateType.HTML)
                .text(Template.TemplateBody.builder().content("This message is confidential.").build())
                .html(Template.TemplateBody.builder().content("<p>This message is confidential.</p>").build())
                .build());
        // In the text body, the signature goes just before the first line that matches this
        // pattern.
        settings.getSignaturePositionPatterns().getText().add("^On .* wrote:$");
        context.put(IPostfixMilterSettingsProvider.class, (IPostfixMilterSettingsProvider) () -> settings);
        // The second entry's address differs from the sender only in letter case, yet its name,
        // last name and job title are used, so the lookup ignores case.
        context.put(DirectoryServiceCacheQueryService.class, new RulesTesterDirectoryServiceCacheQueryService(
                new UsersAttributesList(List.of(UserAttributes.builder().email("other@example.com").firstName("Other")
                        .build(), UserAttributes.builder().email("John@Example.com").firstName("John")
                        .lastName("Smith").jobTitle("R&D").build())), null, null));
    }

    @Test
    void signatureWithUserAttributesGoesBeforeQuotedTextAndBeforeHtmlBodyEnd() throws Exception {
        signatureRule(reqs(AnyOrAllType.ALL));
        Message message = run(TEXT);
        // With no pattern match in TEXT, the signature is appended at the bottom.
        assertEquals(UNSIGNED + "-- \nJohn Smith\nR&D {{unknown}}", body(message));
        assertTrue(message.getTrace().contains("Signature rule 'sig rule': template inserted."));

        MimeMessage result = reparse(run(QUOTING));
        assertEquals("<orig-123@example.com>", result.getMessageID());
        assertEquals("Re: Lunch", result.getSubject());
        MimeMultipart alternative = (MimeMultipart) result.getContent();
        assertEquals(2, alternative.getCount());
        assertTrue(alternative.getBodyPart(0).isMimeType("text/plain"));
        // The signature lands before the matching "On ... wrote:" line, not at the end.
        assertEquals("Sounds good.\n\n-- \nJohn Smith\nR&D {{unknown}}\nOn Mon, 1 Jan 2024, Bob wrote:\n> Lunch?\n",
                ((String) alternative.getBodyPart(0).getContent()).replace("\r\n", "\n"));
        String html = (String) alternative.getBodyPart(1).getContent();
        // The & in the job title is escaped in HTML, and the signature goes just before </body>,
        // after the blockquote.
        assertTrue(html.contains("<div class=\"sig\">John Smith, R&amp;D</div></body>"), html);
        assertTrue(html.indexOf("<div class=\"sig\">") > html.indexOf("</blockquote>"), html);
    }

    @Test
    void attachedTemplateImageGoesInlineBesideTheHtmlAsItsCid() throws Exception {
        // Replaces "sig" with an HTML-only body holding a data-URI image, and asks for images to
        // be attached.
        settings.getTemplatesDescCollection().putTemplate(Template.builder().id("sig")
                .embedImagesType(Template.TemplateEmbedImagesType.ATTACH_IMAGES).html(Template.TemplateBody.builder()
                        .content("<img src=\"data:image/png;base64,iVBORw0KGgo=\">").build()).build());
        signatureRule(reqs(AnyOrAllType.ALL));
        MimeMultipart related = (MimeMultipart) reparse(run(HTML)).getContent();
        // The HTML is wrapped in multipart/related, with the HTML first and the extracted image
        // second.
        assertTrue(related.getContentType().startsWith("multipart/related"), related.getContentType());
        MimeBodyPart image = (MimeBodyPart) related.getBodyPart(1);
        String html = (String) related.getBodyPart(0).getContent();
        // The img src is rewritten to cid: plus the image part's Content-ID with its angle
        // brackets stripped.
        assertTrue(html.contains("<img src=\"cid:" + image.getContentID().replaceAll("[<>]", "") + "\">"), html);
        assertEquals(Part.INLINE, image.getDisposition());
        assertArrayEquals(Base64.getDecoder().decode("iVBORw0KGgo="), image.getInputStream().readAllBytes());
    }

    @Test
    void exceptionOrScheduleStopsTheSignature() throws Exception {
        SignatureRule rule = signatureRule(reqs(AnyOrAllType.ALL));
        // TEXT has no "Re:" or "Fwd:" subject, so NEW matches and the ANY exception suppresses the
        // signature.
        rule.setExceptions(reqs(AnyOrAllType.ANY, new MessageTypeReqDesc(MessageType.REPLY),
                new MessageTypeReqDesc(MessageType.NEW)));
        assertEquals(UNSIGNED, body(run(TEXT)));

        // An empty ANY list matches nothing, which clears the exception so that only the schedule
        // can stop the rule.
        rule.setExceptions(reqs(AnyOrAllType.ANY));
        rule.setScheduler(SchedulerReqDesc.builder().alwaysOn(false).timeZone("UTC").customEntries(List.of(
                TimeRangeReqDesc.builder().timeRangeEnabled(true).dateFrom(LocalDate.of(2020, 1, 1))
                        .dateTo(LocalDate.of(2020, 12, 31)).allDay(true).pattern(TimeRangePattern.NO).build())).build());
        Message message = run(TEXT);
        assertEquals(UNSIGNED, body(message));
        assertTrue(message.getTrace().contains("outside its schedule"));
    }

    @Test
    void inactiveRuleUnknownTemplateOrInvalidLicenseChangesNothing() throws Exception {
        SignatureRule rule = signatureRule(reqs(AnyOrAllType.ALL));
        // The trace carries the license's own reason text.
        license.setLicenseValid(new LicenseValid(false, "License key has expired."));
        Message message = run(TEXT);
        assertEquals(UNSIGNED, body(message));
        assertTrue(message.getTrace().contains("License key has expired."));

        license.setLicenseValid(new LicenseValid(true, null));
        rule.setActive(false);
        assertEquals(UNSIGNED, body(run(TEXT)));

        rule.setActive(true);
        // An unknown template id must leave the message untouched.
        rule.setTemplate(new TemplateReqDesc("missing", EncodingConvertType.ENCODING_FROM_MESSAGE),
                new TemplatePosition(TemplatePositionType.TOP, null));
        MimeMessage original = parse(TEXT);
        // The message is built directly so the test keeps a reference to the original MimeMessage
        // for assertSame.
        message = message(original, "john@example.com");
        new RulesEngine(context, settings, license).proceed(message);
        assertSame(original, message.getMimeMessage());
        assertTrue(message.getTrace().contains("template not inserted."));
    }

    @Test
    void disclaimerGoesOnTopOnceWithNoDuplicates() throws Exception {
        DisclaimerRule rule = new DisclaimerRule("disc rule");
        rule.setActive(true);
        rule.setTemplate(new TemplateReqDesc("disc", EncodingConvertType.ENCODING_FROM_MESSAGE));
        rule.setPosition(DisclaimerPositionType.TOP);
        rule.setNoDuplicatesEnabled(true);
        // No-duplicate checking is turned on at sensitivity 100.
        rule.setNoDuplicatesSensitivity(100);
        settings.getDisclaimerRules().getActions().add(rule);

        Message once = run(HTML);
        String html = body(once);
        // TOP places the disclaimer right after <body>, before the existing content.
        assertTrue(html.startsWith("<html><body><p>This message is confidential.</p><p>Thanks!</p>"), html);

        // The first run's output bytes are fed back in, and the second run must spot the
        // disclaimer already there and add nothing.
        Message twice = run(new String(bytes(once.getMimeMessage())));
        assertEquals(html, body(twice));
        assertTrue(twice.getTrace().contains("already has this disclaimer"));
    }

    @Test
    void eachConditionTypeDecidesBothWays() throws Exception {
        // Two attachments make the count equal 2 and not at most 1.
        assertMatches(true, new AttachmentsCountReqDesc(2, ComparisonType.EQ), WITH_ATTACHMENTS);
        assertMatches(false, new AttachmentsCountReqDesc(1, ComparisonType.LE), WITH_ATTACHMENTS);
        // TEXT has 57 characters before any line-ending conversion: under 1 KB, but not under 50
        // B.
        assertMatches(true, new MessageSizeReqDesc(1, SizeUnit.KB, ComparisonType.LT), TEXT);
        assertMatches(false, new MessageSizeReqDesc(50, SizeUnit.B, ComparisonType.LT), TEXT);
        assertMatches(true, new MessageTypeReqDesc(MessageType.FORWARD), WITH_ATTACHMENTS);
        // A "Re:" subject is not a new message.
        assertMatches(false, new MessageTypeReqDesc(MessageType.NEW), HTML);
    }

    @Test
    void allNeedsEveryConditionAnyNeedsOne() throws Exception {
        IReqDesc met = new MessageTypeReqDesc(MessageType.NEW);
        IReqDesc unmet = new MessageTypeReqDesc(MessageType.REPLY);
        Message message = message(parse(TEXT), "john@example.com");
        // ALL fails as soon as one condition is unmet. ANY passes with one met condition, whatever
        // the order, and fails when none is met.
        assertFalse(reqs(AnyOrAllType.ALL, met, unmet).matches(message));
        assertTrue(reqs(AnyOrAllType.ANY, unmet, met).matches(message));
        assertFalse(reqs(AnyOrAllType.ANY, unmet).matches(message));
    }

    @Test
    void dailyScheduleFollowsWeekDaysAndHours() {
        SchedulerReqDesc schedule = SchedulerReqDesc.builder().timeZone("Europe/Prague").customEntries(List.of(
                TimeRangeReqDesc.builder().timeRangeEnabled(true).dateFrom(LocalDate.of(2026, 1, 1))
                        .dateTo(LocalDate.of(2026, 12, 31)).allDay(false).timeFrom(LocalTime.of(8, 0))
                        .timeTo(LocalTime.of(16, 30)).pattern(TimeRangePattern.DAILY)
                        .weekDays(EnumSet.of(WeekDays.MONDAY)).build())).build();
        // The range ends at 16:30, and that whole minute counts, so the last second before 16:31
        // local is in and the next one is out.
        assertTrue(schedule.isOn(Instant.parse("2026-03-02T15:30:59Z")));  // Monday 16:30:59 in Prague
        assertFalse(schedule.isOn(Instant.parse("2026-03-02T15:31:00Z")));
        assertFalse(schedule.isOn(Instant.parse("2026-03-03T10:00:00Z"))); // Tuesday
        assertFalse(schedule.isOn(Instant.parse("2027-03-01T10:00:00Z"))); // after the date range
    }

    private void assertMatches(boolean expected, IReqDesc condition, String mime) throws Exception {
        // The signature rules are replaced on each call, so only the one rule under test runs.
        settings.setSignatureRules(new SignatureRules());
        signatureRule(reqs(AnyOrAllType.ALL, condition));
        Message message = run(mime);
        // A match is read from the trace, since a matching rule reports its template as inserted.
        assertEquals(expected, message.getTrace().contains("template inserted"), condition + " " + message.getTrace());
    }

    private SignatureRule signatureRule(ReqDescCollection conditions) {
        SignatureRule rule = new SignatureRule("sig rule");
        rule.setActive(true);
        rule.setConditions(conditions);
        // BOTTOM places the signature at the end unless a position pattern matches first.
        rule.setTemplate(new TemplateReqDesc("sig", EncodingConvertType.ENCODING_FROM_MESSAGE),
                new TemplatePosition(TemplatePositionType.BOTTOM, null));
        settings.getSignatureRules().getActions().add(rule);
        return rule;
    }

    private Message run(String mime) throws Exception {
        Message message = message(parse(mime), "john@example.com", "mary@example.com");
        new RulesEngine(context, settings, license).proceed(message);
        return message;
    }

    private static String body(Message message) throws Exception {
        // Line endings are normalized to \n, so expected bodies can be written with plain
        // newlines.
        return reparse(message).getContent().toString().replace("\r\n", "\n");
    }

}

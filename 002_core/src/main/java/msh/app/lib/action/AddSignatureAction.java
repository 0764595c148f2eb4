/*
 * Adds a signature to a message from a stored template. proceed looks up the template named in the
 * action description and builds a variables parser with message, subject, misc and sender
 * user-attribute variables. It then runs text and HTML template processors that insert the result
 * at the configured position. The rebuilt MimeMessage replaces the one held by Message only after
 * processing completes, and a missing template or any exception yields false.
 */
package msh.app.lib.action;

import jakarta.mail.internet.MimeMessage;

import java.util.List;

import lombok.SneakyThrows;

import msh.app.lib.Message;
import msh.app.lib.SignaturePositionFinder;
import msh.app.lib.TemplateInserter;
import msh.app.lib.action.desc.AddSignatureActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.app.lib.action.template.HtmlTemplateProcessor;
import msh.app.lib.action.template.TemplateProcessor;
import msh.app.lib.action.template.TextTemplateProcessor;
import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryService;
import msh.app.lib.templates.Template;
import msh.app.lib.templates.TemplateCollection;
import msh.app.lib.userattributes.UsersAttributesList;
import msh.app.lib.variables.MessageSubjectVar;
import msh.app.lib.variables.MessageVar;
import msh.app.lib.variables.MiscVar;
import msh.app.lib.variables.VariablesParser;
import msh.app.lib.variables.iface.IVariable;
import msh.app.lib.variables.userattributes.UserAttributeVariablesBuilder;
import msh.lib.base.iface.IContext;

public class AddSignatureAction
        extends ActionBase<AddSignatureActionDesc>
{
    private final Message message;
    private final IContext context;
    private final TemplateCollection templates;

    public AddSignatureAction(IContext context, Message message, TemplateCollection templates)
    {
        super(context);
        this.context = context;
        this.message = message;
        this.templates = templates;
    }

    @Override
    public boolean proceed(AddSignatureActionDesc action)
    {
        try
        {
            // Any exception from lookup or processing, including checked ones passed through by
            // SneakyThrows, is reported through exception() and gives false, leaving the message
            // unchanged.
            return templates.findById(action.getTemplateId())
                            .map(t -> proceedWithTemplate(t, action))
                            .orElseGet(this::proceedWithoutTemplate);
        }
        catch (Exception e)
        {
            exception(e);
            return false;
        }
    }

    private boolean proceedWithoutTemplate()
    {
        // template not present
        info("Template does not exists.");
        return false;
    }

    /**
     * SneakyThrows lets checked exceptions from MIME processing leave this method from inside the
     * Optional map lambda, where proceed's catch handles them.
     */
    @SneakyThrows
    private boolean proceedWithTemplate(Template template, AddSignatureActionDesc action)
    {
            VariablesParser variablesParser = new VariablesParser(context, message);
            variablesParser.add(new MessageVar(context));
            variablesParser.add(new MessageSubjectVar());
            variablesParser.add(new MiscVar());
            // Sender attributes come from the directory cache; a sender with no matching entry
            // adds an empty list of variables.
            variablesParser.add(prepareUserAttributes(message.getSender().getAddress()));

            SignaturePositionFinder finder = new SignaturePositionFinder(context);
            TemplateInserter templateInserter = new TemplateInserter(context, finder, action.getPosition());
            TextTemplateProcessor textProcessor = new TextTemplateProcessor(template, templateInserter);
            HtmlTemplateProcessor htmlProcessor = new HtmlTemplateProcessor(template, templateInserter);
            TemplateProcessor templateProcessor = new TemplateProcessor(textProcessor,
                                                                        htmlProcessor,
                                                                        action.getEncodingType(),
                                                                        variablesParser);
            MimeMessage finalMessage = templateProcessor.proceed(message.getMimeMessage());
            // Replacement happens only after the processor returns, so a failure during processing
            // leaves the original message in place.
            message.replaceMimeMessage(finalMessage);
            return true;
    }

    private List<IVariable> prepareUserAttributes(String fromEmailAddress)
    {
        DirectoryServiceCacheQueryService userAttributesQueryService = context.getAs(DirectoryServiceCacheQueryService.class);
        UsersAttributesList usersAttributesList = userAttributesQueryService.getUsersAttributesList();

        return usersAttributesList
                .stream()
                .filter(map -> map.email().equalsIgnoreCase(fromEmailAddress))
                .findFirst()
                .map(UserAttributeVariablesBuilder::from)
                .orElse(List.of());
    }
}

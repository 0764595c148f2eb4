/*
 * Supplies the message type condition to the policy rule editor as a Spring component, following
 * the same handler pattern. Its dialog shows every MessageType value as a radio option, labelled
 * through MessageTypeConditionItem::label. The selection is prefilled from an existing
 * MessageTypeConditionItem, or set to NEW otherwise. OK wraps the chosen type in a new item,
 * passes it to onSave and closes the dialog.
 */
package msh.zr.web.views.policyrules.conditions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Consumer;

import msh.app.lib.MessageType;
import msh.zr.store.rules.conditions.MessageTypeConditionItem;
import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.repository.PolicyRuleConditionDetailsRepository;

import org.springframework.stereotype.Component;

@Component
public class MessageTypeConditionHandler extends JsonPayloadConditionHandler<MessageTypeConditionItem> {
    public MessageTypeConditionHandler(PolicyRuleConditionDetailsRepository repository, ObjectMapper objectMapper) {
        super(repository, objectMapper);
    }

    @Override
    public PolicyRuleConditionType conditionType() {
        return PolicyRuleConditionType.MESSAGE_TYPE;
    }

    @Override
    public String menuLabel() {
        return "Message type";
    }

    @Override
    protected Class<MessageTypeConditionItem> dataClass() {
        return MessageTypeConditionItem.class;
    }

    @Override
    public void openDialog(PolicyRuleConditionData existing, Consumer<PolicyRuleConditionData> onSave) {
        // Null or data of any other condition type yields null here, which selects the NEW default
        // below.
        MessageTypeConditionItem existingItem =
                existing instanceof MessageTypeConditionItem m ? m : null;
        Dialog dialog = new Dialog();
        dialog.setHeaderTitle("Message type");
        dialog.setWidth("420px");

        RadioButtonGroup<MessageType> typeRadio = new RadioButtonGroup<>();
        typeRadio.setLabel("Type");
        typeRadio.setItems(MessageType.values());
        typeRadio.setItemLabelGenerator((ItemLabelGenerator<MessageType> & Serializable)
                MessageTypeConditionItem::label);
        // The existing type is used only when both the item and its type are non-null.
        typeRadio.setValue(!Objects.isNull(existingItem) && !Objects.isNull(existingItem.messageType())
                ? existingItem.messageType()
                : MessageType.NEW);

        Span emptyField = new Span();
        // A non-breaking space gives the span a line of height, so it acts as a spacer below the
        // radio group; an empty span would collapse to nothing.
        emptyField.setText("\u00A0");

        VerticalLayout content = new VerticalLayout(typeRadio, emptyField);
        content.setPadding(false);
        content.setSpacing(false);
        dialog.add(content);

        Button okButton = new Button("OK");
        okButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        // The null check keeps onSave from receiving an item without a type; on failure the group
        // is marked invalid and the dialog stays open.
        okButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
            MessageType messageType = typeRadio.getValue();
            if (Objects.isNull(messageType)) {
                typeRadio.setInvalid(true);
                typeRadio.setErrorMessage("Select a type");
                return;
            }
            onSave.accept(new MessageTypeConditionItem(messageType));
            dialog.close();
        });

        Button cancelButton = new Button("Cancel", (ComponentEventListener<ClickEvent<Button>> & Serializable)
                e -> dialog.close());
        // Cancel only closes the dialog, so the existing condition stays unchanged.
        dialog.getFooter().add(cancelButton, okButton);

        OnlineHelpLinks.addToDialog(dialog, ZrHelpPage.CONDITION_MESSAGE_TYPE);

        dialog.open();
    }
}

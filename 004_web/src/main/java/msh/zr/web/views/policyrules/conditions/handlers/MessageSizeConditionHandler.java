/*
 * Supplies the message size condition to the policy rule editor as a Spring component. It reports
 * its condition type and menu label, and hands the superclass the payload class. It also builds a
 * modal dialog for editing the condition. The dialog is prefilled from the existing condition when
 * that condition is a MessageSizeConditionItem; otherwise it uses GE, 100 and KB. OK checks the
 * comparison, the value and the unit in that order, passes a new item to onSave and then closes
 * the dialog.
 */
package msh.zr.web.views.policyrules.conditions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.NumberField;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Consumer;

import msh.app.lib.ComparisonType;
import msh.app.lib.SizeUnit;
import msh.zr.store.rules.conditions.MessageSizeConditionItem;
import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.repository.PolicyRuleConditionDetailsRepository;

import org.springframework.stereotype.Component;

@Component
public class MessageSizeConditionHandler extends JsonPayloadConditionHandler<MessageSizeConditionItem> {
    /**
     * The repository and mapper are only forwarded to the superclass constructor; nothing in this
     * class uses them directly.
     */
    public MessageSizeConditionHandler(PolicyRuleConditionDetailsRepository repository, ObjectMapper objectMapper) {
        super(repository, objectMapper);
    }

    @Override
    public PolicyRuleConditionType conditionType() {
        return PolicyRuleConditionType.MESSAGE_SIZE;
    }

    @Override
    public String menuLabel() {
        return "Message size";
    }

    @Override
    protected Class<MessageSizeConditionItem> dataClass() {
        return MessageSizeConditionItem.class;
    }

    @Override
    public void openDialog(PolicyRuleConditionData existing, Consumer<PolicyRuleConditionData> onSave) {
        // The pattern match yields null both for a null argument and for data of another condition
        // type, so the fields below fall back to defaults instead of failing a cast.
        MessageSizeConditionItem existingItem =
                existing instanceof MessageSizeConditionItem m ? m : null;
        Dialog dialog = new Dialog();
        dialog.setHeaderTitle("Message size");
        dialog.setWidth("480px");

        ComboBox<ComparisonType> compareComboBox = new ComboBox<>("Comparison");
        compareComboBox.setWidthFull();
        compareComboBox.setItems(ComparisonType.values());
        // The intersection cast makes the method reference Serializable, so it can be serialized
        // together with the component that holds it.
        compareComboBox.setItemLabelGenerator((ItemLabelGenerator<ComparisonType> & Serializable)
                ComparisonType::toStringFull);
        // The existing comparison is used only when both the item and its comparison are non-null;
        // otherwise GE is preselected.
        compareComboBox.setValue(!Objects.isNull(existingItem) && !Objects.isNull(existingItem.compareType())
                ? existingItem.compareType()
                : ComparisonType.GE);

        NumberField valueField = new NumberField("Value");
        valueField.setWidthFull();
        // The OK handler still rejects null and negative values on its own rather than relying on
        // this minimum.
        valueField.setMin(0);
        valueField.setStepButtonsVisible(true);
        // A new condition starts at 100, which with the KB default below reads as 100 KB.
        valueField.setValue(Objects.isNull(existingItem) ? 100d : existingItem.value());

        ComboBox<SizeUnit> unitComboBox = new ComboBox<>("Unit");
        unitComboBox.setWidthFull();
        unitComboBox.setItems(SizeUnit.values());
        unitComboBox.setItemLabelGenerator((ItemLabelGenerator<SizeUnit> & Serializable) SizeUnit::toString);
        // As with the comparison, a missing item or missing unit falls back to KB.
        unitComboBox.setValue(!Objects.isNull(existingItem) && !Objects.isNull(existingItem.sizeUnit())
                ? existingItem.sizeUnit()
                : SizeUnit.KB);

        VerticalLayout content = new VerticalLayout(compareComboBox, valueField, unitComboBox);
        content.setPadding(false);
        content.setSpacing(false);
        dialog.add(content);

        Button okButton = new Button("OK");
        okButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        // Each check returns on the first failure, marking only that field invalid and leaving the
        // dialog open, so onSave runs only with all three values present and the value
        // non-negative.
        okButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
            ComparisonType compare = compareComboBox.getValue();
            if (Objects.isNull(compare)) {
                compareComboBox.setInvalid(true);
                compareComboBox.setErrorMessage("Select a comparison");
                return;
            }
            Double value = valueField.getValue();
            if (Objects.isNull(value) || value < 0d) {
                valueField.setInvalid(true);
                valueField.setErrorMessage("Value must be zero or greater");
                return;
            }
            SizeUnit unit = unitComboBox.getValue();
            if (Objects.isNull(unit)) {
                unitComboBox.setInvalid(true);
                unitComboBox.setErrorMessage("Select a unit");
                return;
            }
            // longValue truncates any fraction toward zero, so an entry of 1.9 KB is saved as 1
            // KB. The dialog closes only after onSave has returned.
            onSave.accept(new MessageSizeConditionItem(value.longValue(), unit, compare));
            dialog.close();
        });

        Button cancelButton = new Button("Cancel", (ComponentEventListener<ClickEvent<Button>> & Serializable)
                e -> dialog.close());
        // Cancel is added before OK, so it appears first in the footer; closing through Cancel
        // never calls onSave.
        dialog.getFooter().add(cancelButton, okButton);

        // The help link is attached before the dialog is opened, so it is part of the dialog's
        // first rendering.
        OnlineHelpLinks.addToDialog(dialog, ZrHelpPage.CONDITION_MESSAGE_SIZE);

        dialog.open();
    }
}

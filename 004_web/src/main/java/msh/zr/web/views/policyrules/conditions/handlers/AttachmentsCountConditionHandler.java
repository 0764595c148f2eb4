/*
 * Provides the attachments-count policy rule condition. It identifies itself by the type
 * ATTACHMENTS_COUNT and a menu label, and tells the JSON base class to map payloads to
 * AttachmentsCountConditionItem. It also builds the editing dialog. openDialog fills a comparison
 * picker and a count field from an existing item, checks both when OK is pressed, and then passes
 * a new item to the caller's onSave callback before closing. The dialog itself stores nothing;
 * storage goes through the inherited load and save, which use the same item class that dataClass
 * returns.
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
import com.vaadin.flow.component.textfield.IntegerField;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Consumer;

import msh.app.lib.ComparisonType;
import msh.zr.store.rules.conditions.AttachmentsCountConditionItem;
import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.repository.PolicyRuleConditionDetailsRepository;

import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean, so the repository and ObjectMapper are injected through the
 * constructor and passed on to the base class.
 */
@Component
public class AttachmentsCountConditionHandler extends JsonPayloadConditionHandler<AttachmentsCountConditionItem> {

    public AttachmentsCountConditionHandler(PolicyRuleConditionDetailsRepository repository, ObjectMapper objectMapper) {
        super(repository, objectMapper);
    }

    @Override
    public PolicyRuleConditionType conditionType() {
        return PolicyRuleConditionType.ATTACHMENTS_COUNT;
    }

    @Override
    public String menuLabel() {
        return "Attachments count";
    }

    @Override
    protected Class<AttachmentsCountConditionItem> dataClass() {
        return AttachmentsCountConditionItem.class;
    }

    @Override
    public void openDialog(PolicyRuleConditionData existing, Consumer<PolicyRuleConditionData> onSave) {
        // Anything other than an AttachmentsCountConditionItem, including null, leaves
        // existingItem null, so the fields below fall back to their defaults.
        final AttachmentsCountConditionItem existingItem =
                existing instanceof AttachmentsCountConditionItem item ? item : null;

        Dialog wndDialog = new Dialog();
        wndDialog.setHeaderTitle("Attachments count");
        wndDialog.setWidth("480px");

        ComboBox<ComparisonType> wndComboBoxCompare = new ComboBox("Comparison");
        wndComboBoxCompare.setWidthFull();
        wndComboBoxCompare.setItems(ComparisonType.values());
        // The intersection cast makes the lambda implement Serializable as well as
        // ItemLabelGenerator. Labels come from toStringFull, not toString.
        wndComboBoxCompare.setItemLabelGenerator((ItemLabelGenerator<ComparisonType> & Serializable)
                item -> item.toStringFull());
        // A missing item and a null compareType both give GE, so a new condition opens as GE with
        // a count of 1.
        wndComboBoxCompare.setValue(!Objects.isNull(existingItem) && !Objects.isNull(existingItem.compareType()) ?
                existingItem.compareType() : ComparisonType.GE);

        IntegerField wndIntegerFieldCount = new IntegerField("Count");
        wndIntegerFieldCount.setWidthFull();
        // The minimum only limits the field in the browser. The OK handler still rejects empty and
        // negative values itself.
        wndIntegerFieldCount.setMin(0);
        wndIntegerFieldCount.setStepButtonsVisible(true);
        wndIntegerFieldCount.setValue(Objects.isNull(existingItem) ? 1 : existingItem.count());

        VerticalLayout wndDialogContent = new VerticalLayout(wndComboBoxCompare, wndIntegerFieldCount);
        wndDialogContent.setPadding(false);
        wndDialogContent.setSpacing(false);

        wndDialog.add(wndDialogContent);

        Button wndButtonOk = new Button("OK");
        wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        wndButtonOk.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            final ComparisonType compare = wndComboBoxCompare.getValue();
            // On invalid input the handler returns early, so onSave is not called and the dialog
            // stays open for correction.
            if (Objects.isNull(compare)) {
                wndComboBoxCompare.setInvalid(true);
                wndComboBoxCompare.setErrorMessage("Select a comparison");
                return;
            }

            final Integer count = wndIntegerFieldCount.getValue();
            if (Objects.isNull(count) || count < 0) {
                wndIntegerFieldCount.setInvalid(true);
                wndIntegerFieldCount.setErrorMessage("Count must be zero or greater");
                return;
            }

            // onSave receives the new item before the dialog closes. Writing it to storage is left
            // to whoever supplied the callback.
            onSave.accept(new AttachmentsCountConditionItem(count, compare));
            wndDialog.close();
        });

        Button wndButtonCancel = new Button("Cancel",
                (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> wndDialog.close());

        wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);
        OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.CONDITION_ATTACHMENTS_COUNT);
        wndDialog.open();
    }
}

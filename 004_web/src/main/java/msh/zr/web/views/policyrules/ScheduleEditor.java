/*
 * Edits a rule's schedule as an always-on checkbox, a time-zone choice and a grid of entries held
 * in a private list. Each grid row is a line built by describe, with its own edit and remove
 * buttons. Adding and editing go through a modal dialog built by open, which writes into an entry
 * only when OK passes validation. New entries join the list only on that OK, while existing ones
 * are changed in place. Each change to the list ends with refresh so the grid shows the list
 * again, and check is what callers ask before saving.
 */
package msh.zr.web.views.policyrules;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.checkbox.CheckboxGroup;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.timepicker.TimePicker;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import msh.app.lib.TimeRangePattern;
import msh.app.lib.WeekDays;
import msh.app.lib.timezone.TimeZonesService;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;

/**
 * A rule's schedule: always on, or on during the listed entries (dates required, all day or a time range, one range
 * or daily on week days) in a time zone. Bind getAlwaysOn() and getTimeZone() to the item's alwaysOn and timeZone.
 */
public class ScheduleEditor extends VerticalLayout {

    /**
     * Ticking it disables the add button and the grid through the listener set up in the
     * constructor; the entries stay in the list, so unticking brings them back.
     */
    private final Checkbox wndAlwaysOn = new Checkbox("Always on");
    /**
     * An empty value means no zone was picked; the placeholder then shows the default zone from
     * TimeZonesService.
     */
    private final ComboBox<String> wndTimeZone = new ComboBox<>("Time zone");
    /**
     * The working copy behind the grid: replaced by setEntries, grown and shrunk by the dialog and
     * the remove buttons, and handed out by getEntries as a copy.
     */
    private final List<PolicyRuleScheduleEntryItem> entries = new ArrayList<>();
    private final Grid<PolicyRuleScheduleEntryItem> wndGrid = new Grid<>();

    public ScheduleEditor() {
        setPadding(false);
        // The standard java.time zone IDs, sorted alphabetically so the list is easy to scan.
        wndTimeZone.setItems(ZoneId.getAvailableZoneIds().stream().sorted().toList());
        wndTimeZone.setPlaceholder(TimeZonesService.getDefaultTimeZone());
        wndTimeZone.setClearButtonVisible(true);
        Button wndAdd = new Button("Add Entry...", VaadinIcon.PLUS.create(), e -> open(null));
        wndGrid.addColumn(ScheduleEditor::describe).setHeader("Entry");
        // Edit reopens the dialog on this same entry object; remove takes out the first list
        // element equal to it and redraws the grid.
        wndGrid.addComponentColumn(s -> new HorizontalLayout(ConditionsEditor.button(VaadinIcon.EDIT, "Edit", () -> open(s)),
                ConditionsEditor.button(VaadinIcon.TRASH, "Remove", () -> { entries.remove(s); refresh(); })))
                .setAutoWidth(true).setFlexGrow(0);
        wndGrid.setHeight("240px");
        // Only changes fire this listener; the initial enabled state fits the checkbox's unticked
        // default.
        wndAlwaysOn.addValueChangeListener(e -> { wndAdd.setEnabled(!e.getValue()); wndGrid.setEnabled(!e.getValue()); });
        add(wndAlwaysOn, wndTimeZone, wndAdd, wndGrid);
    }

    public Checkbox getAlwaysOn() {
        return wndAlwaysOn;
    }

    public ComboBox<String> getTimeZone() {
        return wndTimeZone;
    }

    /**
     * The list itself is an unmodifiable copy, but the entry objects in it are the same ones the
     * editor holds.
     */
    public List<PolicyRuleScheduleEntryItem> getEntries() {
        return List.copyOf(entries);
    }

    /**
     * Replaces the whole list; a null argument makes addAll throw.
     */
    public void setEntries(List<PolicyRuleScheduleEntryItem> list) {
        entries.clear();
        entries.addAll(list);
        refresh();
    }

    /** Why the schedule cannot be saved, or null. */
    public String check() {
        // With always on unticked and zero entries it returns the message; once always on is
        // ticked it returns null whatever the list holds.
        return !wndAlwaysOn.getValue() && entries.isEmpty() ? "Add a schedule entry or choose Always on." : null;
    }

    private void refresh() {
        // Gives the grid the live list again, so additions, removals and in-place edits all show.
        wndGrid.setItems(entries);
    }

    public static String describe(PolicyRuleScheduleEntryItem s) {
        // An all-day entry with pattern NO reads "<from> to <to>, all day"; a timed daily one
        // reads "<from> to <to>, 09:00-17:00, daily " followed by weekDaysValue.
        return s.getDateFrom() + " to " + s.getDateTo() + (s.isAllDay() ? ", all day" : ", " + s.getTimeFrom() + "-" + s.getTimeTo())
                + (s.getPattern() == TimeRangePattern.DAILY ? ", daily " + s.weekDaysValue() : "");
    }

    private void open(PolicyRuleScheduleEntryItem existing) {
        // A new entry starts with a random UUID id, today through seven days ahead, all day, no
        // times, pattern NO and no week days; cancelling leaves the list untouched.
        PolicyRuleScheduleEntryItem s = Objects.requireNonNullElseGet(existing, () -> new PolicyRuleScheduleEntryItem(
                UUID.randomUUID().toString(), LocalDate.now(), LocalDate.now().plusDays(7), true, null, null,
                TimeRangePattern.NO, EnumSet.noneOf(WeekDays.class)));
        Dialog wndDialog = new Dialog();
        wndDialog.setHeaderTitle("Schedule entry");
        DatePicker wndFrom = new DatePicker("From date", s.getDateFrom());
        DatePicker wndTo = new DatePicker("To date", s.getDateTo());
        Checkbox wndAllDay = new Checkbox("All day", s.isAllDay());
        TimePicker wndTimeFrom = new TimePicker("From time", s.getTimeFrom());
        TimePicker wndTimeTo = new TimePicker("To time", s.getTimeTo());
        RadioButtonGroup<TimeRangePattern> wndPattern = new RadioButtonGroup<>("Repeat");
        wndPattern.setItems(TimeRangePattern.values());
        wndPattern.setItemLabelGenerator(p -> p == TimeRangePattern.DAILY
                ? "Daily, on the days below (any day when none)" : "No, one range from start to end");
        wndPattern.setValue(s.getPattern());
        CheckboxGroup<WeekDays> wndDays = new CheckboxGroup<>("Week days");
        wndDays.setItems(WeekDays.values());
        wndDays.setValue(s.getWeekDays());
        // This listener handles toggles, and the two calls below set the starting state, so the
        // time pickers are off whenever all day is ticked.
        wndAllDay.addValueChangeListener(e -> { wndTimeFrom.setEnabled(!e.getValue()); wndTimeTo.setEnabled(!e.getValue()); });
        wndTimeFrom.setEnabled(!s.isAllDay());
        wndTimeTo.setEnabled(!s.isAllDay());
        // Week days are editable only for DAILY, kept in step the same way as the time pickers.
        wndPattern.addValueChangeListener(e -> wndDays.setEnabled(e.getValue() == TimeRangePattern.DAILY));
        wndDays.setEnabled(s.getPattern() == TimeRangePattern.DAILY);
        Button wndOk = new Button("OK", e -> {
            // The milter parses both dates; times are needed unless all day.
            boolean times = wndAllDay.getValue() || (!wndTimeFrom.isEmpty() && !wndTimeTo.isEmpty());
            // A to-date before the from-date, a missing date, or a missing time with all day off
            // all stop here; the error shows on the from-date field and nothing is written into
            // the entry.
            if (wndFrom.isEmpty() || wndTo.isEmpty() || wndTo.getValue().isBefore(wndFrom.getValue()) || !times) {
                wndFrom.setInvalid(true);
                wndFrom.setErrorMessage("Enter both dates (the end not before the start) and, unless all day, both times.");
                return;
            }
            s.setDateFrom(wndFrom.getValue());
            s.setDateTo(wndTo.getValue());
            s.setAllDay(wndAllDay.getValue());
            // All-day entries get null times, so a time picked before ticking all day is not
            // stored.
            s.setTimeFrom(wndAllDay.getValue() ? null : wndTimeFrom.getValue());
            s.setTimeTo(wndAllDay.getValue() ? null : wndTimeTo.getValue());
            s.setPattern(wndPattern.getValue());
            // The chosen days are stored even when the pattern is NO, where the pickers were
            // disabled.
            s.setWeekDays(wndDays.getValue());
            // An edited entry was changed in place and is already in the list, so only a new one
            // is added.
            if (Objects.isNull(existing)) {
                entries.add(s);
            }
            refresh();
            wndDialog.close();
        });
        wndOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        wndDialog.add(new VerticalLayout(new HorizontalLayout(wndFrom, wndTo), wndAllDay,
                new HorizontalLayout(wndTimeFrom, wndTimeTo), wndPattern, wndDays));
        wndDialog.getFooter().add(new Button("Cancel", e -> wndDialog.close()), wndOk);
        OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.RULE_SCHEDULER);
        wndDialog.open();
    }

}

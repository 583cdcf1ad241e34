/*
 * Edits one event in a form and hands the result to the host activity. The event arrives as a
 * serializable argument built by getInstance, which uses Event.def() when no event is given.
 * onViewCreated binds the views and fills them from the event, and onActivityCreated then wires
 * the switches and the time field. The save menu item reads the form back into a new Event with
 * the same id and passes it to DatabaseListener.onEventUpdated. The date and time pickers write
 * the chosen start time into both the held event and the time field, and saving parses that field,
 * so the host activity must implement DatabaseListener.
 */
package co.altaro.teddytheguardian_new.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import co.altaro.teddytheguardian_new.R;
import co.altaro.teddytheguardian_new.custom_views.MyEditText;
import co.altaro.teddytheguardian_new.listener.DatabaseListener;
import co.altaro.teddytheguardian_new.model.Event;
import co.altaro.teddytheguardian_new.utils.DateUtils;

import com.rey.material.widget.Switch;

import java.util.Calendar;

public class AddEventFragment extends Fragment {

    /**
     * Bundle key under which getInstance stores the event and onViewCreated reads it back.
     */
    private static final String EVENT = "EVENT";
    Switch setAlarms;
    Switch setRepeatable;
    LinearLayout setAlarmLayout;
    LinearLayout setRepeatableLayout;
    TextInputEditText title;
    TextInputEditText content;
    EditText setTime;
    MyEditText repeatableValue;
    RadioGroup radioGroup;

    /**
     * Set to the host activity in onAttach and cleared in onDetach; the save handler uses it, so
     * it is only usable while the fragment is attached.
     */
    DatabaseListener databaseListener = null;
    /**
     * Event being edited, read from the arguments in onViewCreated; the pickers change its start
     * time in place, and its id is copied into the saved event.
     */
    Event event = null;

    public static AddEventFragment getInstance() {
        return getInstance(Event.def());
    }

    /**
     * The event goes into the argument bundle rather than a constructor, so it comes back with the
     * fragment when the system recreates it.
     */
    public static AddEventFragment getInstance(Event event) {
        Bundle args = new Bundle();
        args.putSerializable(EVENT, event);
        AddEventFragment fragment = new AddEventFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the save item never appears.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_event, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        // The toolbar from this layout becomes the action bar; the cast requires the host to be an
        // AppCompatActivity.
        activity.setSupportActionBar(toolbar);
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
            activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        event = (Event) getArguments().getSerializable(EVENT);

        if (activity.getSupportActionBar() != null) {
            // DEFAULT_ID marks an event not yet stored, so the screen shows the create title; any
            // other id shows the update title.
            if (event.getId() == Event.DEFAULT_ID) {
                activity.getSupportActionBar().setTitle(R.string.create_event);
            } else {
                activity.getSupportActionBar().setTitle(R.string.update_event);
            }
        }

        title = (TextInputEditText) view.findViewById(R.id.title);
        content = (TextInputEditText) view.findViewById(R.id.message);
        setAlarms = (Switch) view.findViewById(R.id.set_alarm);
        setRepeatable = (Switch) view.findViewById(R.id.set_repeatable);
        setTime = (EditText) view.findViewById(R.id.enter_time);
        // Not focusable or long-clickable, so no keyboard or text selection opens; the text
        // changes only through the pickers started by the click listener.
        setTime.setFocusable(false);
        setTime.setLongClickable(false);
        setTime.setClickable(true);
        setAlarmLayout = (LinearLayout) view.findViewById(R.id.set_alarm_layout);
        setRepeatableLayout = (LinearLayout) view.findViewById(R.id.set_repeatable_layout);
        repeatableValue = (MyEditText) view.findViewById(R.id.repeatable_value);
        radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);

        title.setText(event.getTitle());
        content.setText(event.getMessage());
        // Flags are stored as ints; only 1 counts as on, and any other value counts as off.
        setAlarms.setChecked(event.getAlarmEnabled() == 1);
        setRepeatable.setChecked(event.getRepeatableEnabled() == 1);

        // Visibility is set here by hand because the switch listeners are attached only later, in
        // onActivityCreated, so the setChecked calls above do not trigger them.
        if (event.getAlarmEnabled() == 1) {
            setAlarmLayout.setVisibility(View.VISIBLE);
        } else {
            setAlarmLayout.setVisibility(View.GONE);
        }

        if (event.getRepeatableEnabled() == 1) {
            setRepeatableLayout.setVisibility(View.VISIBLE);
        } else {
            setRepeatableLayout.setVisibility(View.GONE);
        }

        setTime.setText(DateUtils.formatDateTime(getActivity(), event.getStartTime()));
        // Splits the stored millisecond interval into the number field and the unit radio button.
        recalculateInterval(event.getRepeatableInterval());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each switch shows or hides its section; saving reads the switch states themselves, not
        // the sections' visibility.
        setAlarms.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                if (checked) {
                    setAlarmLayout.setVisibility(View.VISIBLE);
                } else {
                    setAlarmLayout.setVisibility(View.GONE);
                }
            }
        });
        setRepeatable.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                if (checked) {
                    setRepeatableLayout.setVisibility(View.VISIBLE);
                } else {
                    setRepeatableLayout.setVisibility(View.GONE);
                }
            }
        });
        setTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the pickers at the event's current start time, which earlier picks may
                // already have changed.
                openDateTimePicker(event.getStartTime());
            }
        });
    }

    /**
     * Shows a date dialog and then, once a date is set, a 24-hour time dialog, both starting from
     * startTime. One Calendar carries values between them, so the date step keeps the old hour and
     * minute, and that date is already stored in the event even if the time dialog is dismissed.
     * Example: start 5 March 14:30, pick 7 March, then 09:15; the event holds 7 March 14:30 after
     * the first step and 7 March 09:15 after the second.
     */
    void openDateTimePicker(long startTime) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);

        DatePickerDialog picker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                event.setStartTime(calendar.getTimeInMillis());
                setTime.setText(DateUtils.formatDateTime(getActivity(), event.getStartTime()));

                // Created inside the date callback, so the time is asked for only after a date has
                // been chosen.
                TimePickerDialog dialog = new TimePickerDialog(
                        getActivity(),
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hr, int min) {
                                calendar.set(Calendar.HOUR_OF_DAY, hr);
                                calendar.set(Calendar.MINUTE, min);
                                event.setStartTime(calendar.getTimeInMillis());
                                setTime.setText(DateUtils.formatDateTime(getActivity(), event.getStartTime()));
                            }
                        },
                        // default values taken from the calendar's date/time:
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        true
                );
                dialog.show();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

        // Dates earlier than the current moment, less five seconds, cannot be selected in the date
        // dialog.
        picker.getDatePicker().setMinDate(System.currentTimeMillis() - 5000);
        picker.show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This cast throws ClassCastException unless the host activity implements
        // DatabaseListener.
        databaseListener = (DatabaseListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the fragment from holding the activity after detach.
        databaseListener = null;
    }

    // millisec -> minutes every, hours every, days every
    // seconds / 86400 = days
    // seconds % 86400 / 3600 = hours
    // seconds % 86400 % 3600 / 60 = minutes
    private void recalculateInterval(long intervalTime) {
        long seconds = intervalTime / 1000;
        long days = seconds / 86400;
        long hours = seconds % 86400 / 3600;
        long minutes = seconds % 86400 % 3600 / 60;
        if (minutes > 0) {
            long val = minutes + hours * 60 + days * 24 * 60;
            repeatableValue.setText("" + val);
            radioGroup.check(R.id.minutes);
        } else if (hours > 0) {
            long val = hours + days * 24;
            repeatableValue.setText("" + val);
            radioGroup.check(R.id.hours);
        } else {
            long val = days;
            repeatableValue.setText("" + val);
            radioGroup.check(R.id.days);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflates the action menu; a menu_save selection is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.profile_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.menu_save:
                String title_ = title.getText().toString().trim();
                String content_ = content.getText().toString().trim();
                String time_ = setTime.getText().toString().trim();
                // The start time is parsed back from the displayed text, not taken from event.
                long startTime_ = DateUtils.dateToMillis(getActivity(), time_);
                // The alarm is saved as on only if its switch is checked and the parsed time is
                // positive; a time that parses to zero or less saves the alarm as off.
                int alarmEnabled = 0;
                if (startTime_ > 0 && this.setAlarms.isChecked()) {
                    alarmEnabled = 1;
                }
                // The field holds a count in the checked unit; empty text leaves both the interval
                // and the repeat flag at 0. Long.parseLong throws NumberFormatException on text
                // that is not a whole number.
                String repeatableInterval_ = this.repeatableValue.getText().toString().trim();
                long repeatableInterval = 0;
                int repeatableEnabled = 0;
                if (!repeatableInterval_.equals("")) {
                    repeatableInterval = Long.parseLong(repeatableInterval_);
                    // Converts the count to seconds and then to milliseconds. Example: 2 with
                    // hours checked gives 2 × 3600 = 7200 s, then 7,200,000 ms; any button other
                    // than days or hours is treated as minutes.
                    if (radioGroup.getCheckedRadioButtonId() == R.id.days) {
                        repeatableInterval *= 86400;
                    } else if (radioGroup.getCheckedRadioButtonId() == R.id.hours) {
                        repeatableInterval *= 3600;
                    } else {
                        // this is minutes
                        repeatableInterval *= 60;
                    }
                    repeatableInterval *= 1000; // to millisec
                    // Repeating is saved as on only when the interval is nonzero, the alarm is on
                    // and the repeat switch is checked; otherwise the interval is still saved but
                    // the flag stays 0.
                    if (repeatableInterval != 0 && alarmEnabled != 0) {
                        if (this.setRepeatable.isChecked()) {
                            repeatableEnabled = 1;
                        }
                    }
                }
                // Keeps the original id, so the listener receives the same id for an edit and
                // DEFAULT_ID for a new event.
                Event event_ = new Event(event.getId(), title_, content_, alarmEnabled, repeatableEnabled, startTime_, repeatableInterval);
                databaseListener.onEventUpdated(event_);
                // Returning true tells the framework this item has been handled.
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}

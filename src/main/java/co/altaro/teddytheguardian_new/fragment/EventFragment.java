/*
 * Lists all stored events as cards and lets the user add, edit or delete them. The host activity
 * supplies the data through DatabaseListener and navigation through AppNavigationListener;
 * onAttach casts it to both, so it must implement both. onActivityCreated loads the events once
 * and either shows an empty message or fills a single-column RecyclerView through AlarmAdapter.
 * Each card shows the alarm time, repeat interval and next occurrence, and forwards edits to the
 * navigation listener. A delete asks for confirmation, then removes the event through the database
 * listener and drops its card.
 */
package co.altaro.teddytheguardian_new.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.altaro.teddytheguardian_new.R;
import co.altaro.teddytheguardian_new.custom_views.GridSpacingItemDecoration;
import co.altaro.teddytheguardian_new.listener.AppNavigationListener;
import co.altaro.teddytheguardian_new.listener.DatabaseListener;
import co.altaro.teddytheguardian_new.listener.Navigation;
import co.altaro.teddytheguardian_new.model.Event;
import co.altaro.teddytheguardian_new.utils.DateUtils;
import co.altaro.teddytheguardian_new.utils.MeasureUtils;

import java.util.ArrayList;
import java.util.List;

public class EventFragment extends Fragment {

    Button addEvent;
    TextView noAlarmsMsg;
    RecyclerView recyclerView;
    /**
     * Both listeners point at the host activity between onAttach and onDetach and are null
     * otherwise.
     */
    AppNavigationListener listener = null;
    DatabaseListener databaseListener = null;

    public static EventFragment getInstance() {
        return new EventFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        addEvent = (Button) view.findViewById(R.id.add_event);
        noAlarmsMsg = (TextView) view.findViewById(R.id.no_alarms_msg);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loaded once here; this same list object is handed to the adapter, which removes items
        // from it on delete.
        List<Event> list = databaseListener.getAllEvents();
        for (Event e : list) {
            Log.d("EventFragment", e.toString());
        }
        // An empty list shows only the message, and the RecyclerView is left without an adapter.
        if (list.size() == 0) {
            noAlarmsMsg.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            noAlarmsMsg.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            AlarmAdapter adapter = new AlarmAdapter(list);
            // A grid with one span lays the cards out as a single column, spaced 10 dp apart by
            // the decoration.
            RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 1);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, MeasureUtils.dpToPx(getActivity(), 10), true));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
        }
        addEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the add screen is left to the host activity's navigate handler.
                listener.navigate(Navigation.ADD_EVENT);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts throw ClassCastException unless the host activity implements both interfaces.
        listener = (AppNavigationListener) activity;
        databaseListener = (DatabaseListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        databaseListener = null;
    }

    /**
     * Binds each Event to a card; it keeps the list it was given rather than a copy, so removals
     * also change the list returned by getAllEvents.
     */
    private class AlarmAdapter extends RecyclerView.Adapter<AlarmAdapter.MyViewHolder> {

        /**
         * This empty list is replaced by the constructor's argument.
         */
        List<Event> list = new ArrayList<>();

        public AlarmAdapter(List<Event> list) {
            this.list = list;
        }

        @Override
        public AlarmAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.card_event, parent, false);
            return new AlarmAdapter.MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final AlarmAdapter.MyViewHolder myViewHolder, int i) {
            // Recycled cards keep their old state, so every branch below sets the visibility of
            // both sections.
            final Event event = this.list.get(i);

            myViewHolder.title.setText(event.getTitle());
            myViewHolder.content.setText(event.getMessage());

            if (event.getAlarmEnabled() == 1) {
                myViewHolder.alarmCheckedLayout.setVisibility(View.VISIBLE);
                myViewHolder.alarmTime.setText(DateUtils.formatDateTime(EventFragment.this.getActivity(), event.getStartTime()));
                // Repeat details show only inside an enabled alarm; an event with the repeat flag
                // on but the alarm off has them hidden.
                if (event.getRepeatableEnabled() == 1) {
                    myViewHolder.repeatableCheckedLayout.setVisibility(View.VISIBLE);
                    myViewHolder.repeatableEvery.setText(recalculateInterval(event.getRepeatableInterval()));
                    myViewHolder.repeatableNext.setText(getNextAlarm(event.getStartTime(), event.getRepeatableInterval()));
                } else {
                    myViewHolder.repeatableCheckedLayout.setVisibility(View.GONE);
                }
            } else {
                myViewHolder.alarmCheckedLayout.setVisibility(View.GONE);
                myViewHolder.repeatableCheckedLayout.setVisibility(View.GONE);
            }

            // Listeners are set again on each bind so they capture this card's current event.
            myViewHolder.edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.editEvent(event);
                }
            });

            myViewHolder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.delete_temperature_entry)
                            .setCancelable(true)
                            .setMessage(R.string.delete_temperature_entry_msg)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // The position is read when the user confirms, not taken from
                                    // the bind-time i, because earlier deletions shift the rows.
                                    // Example: after card 0 is deleted, the card bound at 2 now
                                    // sits at 1.
                                    removeAt(myViewHolder.getAdapterPosition(), event);

                                }
                            })
                            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    alertDialog.show();
                }
            });
        }

        /**
         * Deletes from storage first, then from the list, and notifies only the removed row so the
         * rows below shift up with the item animator.
         */
        private void removeAt(int position, Event event) {
            // A second dialog for a card already removed finds no position; nothing is left to do.
            if (position == RecyclerView.NO_POSITION)
                return;
            databaseListener.deleteEvent(event);
            list.remove(position);
            notifyItemRemoved(position);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        // millisec -> minutes every, hours every, days every
        // seconds / 86400 = days
        // seconds % 86400 / 3600 = hours
        // seconds % 86400 % 3600 / 60 = minutes
        private String recalculateInterval(long intervalTime) {
            String text = "";
            long seconds = intervalTime / 1000;
            long days = seconds / 86400;
            long hours = seconds % 86400 / 3600;
            long minutes = seconds % 86400 % 3600 / 60;
            if (minutes > 0) {
                long val = minutes + hours * 60 + days * 24 * 60;
                text = String.format(getActivity().getResources().getString(R.string.every_minutes), (int) val);
            } else if (hours > 0) {
                long val = hours + days * 24;
                text = String.format(getActivity().getResources().getString(R.string.every_hours), (int) val);
            } else {
                long val = days;
                text = String.format(getActivity().getResources().getString(R.string.every_days), (int) val);
            }
            return text;
        }

        /**
         * Steps forward from the start by whole intervals until it reaches a time not before now.
         * Example: start 10:00, interval 1 hour, now 12:30 yields 11:00, 12:00 and then 13:00. A
         * start still in the future is returned unchanged, and the loop runs once for each
         * interval that has already passed.
         */
        private String getNextAlarm(long alarmStart, long repeatableInterval) {
            // A zero interval would never advance the loop, so no text is shown.
            if (repeatableInterval == 0) {
                return "";
            }
            long currTime = System.currentTimeMillis();
            long next = alarmStart;
            while (next < currTime) {
                next += repeatableInterval;
            }

            return String.format(getActivity().getResources().getString(R.string.next_alarm_is), DateUtils.formatDateTime(getActivity(), next));
        }

        /**
         * Looks up each card's views once, when the card is inflated; later binds reuse them.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {

            ImageButton edit, delete;
            TextView title, content, alarmTime, repeatableEvery, repeatableNext;
            LinearLayout alarmCheckedLayout;
            LinearLayout repeatableCheckedLayout;

            public MyViewHolder(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.title);
                content = (TextView) itemView.findViewById(R.id.content);
                delete = (ImageButton) itemView.findViewById(R.id.delete);
                edit = (ImageButton) itemView.findViewById(R.id.edit);
                alarmCheckedLayout = (LinearLayout) itemView.findViewById(R.id.alarm_checked_layout);
                alarmTime = (TextView) itemView.findViewById(R.id.alarm_time);
                repeatableCheckedLayout = (LinearLayout) itemView.findViewById(R.id.repeatable_checked_layout);
                repeatableEvery = (TextView) itemView.findViewById(R.id.repeatable_every);
                repeatableNext = (TextView) itemView.findViewById(R.id.repeatable_next);
            }
        }
    }
}

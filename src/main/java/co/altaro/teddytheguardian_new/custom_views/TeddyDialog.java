/*
 * Shows a full-screen dialog, which the user cannot dismiss by back or outside touch, for a
 * temperature measurement in progress for the current user. getInstance stores the measurement
 * kind and a sample count. onActivityCreated fills in the user from the host activity's
 * DatabaseListener and connects the close, save and rerun buttons to the parent fragment's
 * TeddyDialogListener. The host pushes readings into onData, which updates the value and moves the
 * circular progress bar. A reading marked as the last one fills the bar and reveals the save and
 * rerun row, and teddyDisconnected closes the dialog through the listener.
 */
package co.altaro.teddytheguardian_new.custom_views;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.altaro.teddytheguardian_new.R;
import co.altaro.teddytheguardian_new.listener.DatabaseListener;
import co.altaro.teddytheguardian_new.model.Temperature;
import co.altaro.teddytheguardian_new.model.User;
import co.altaro.teddytheguardian_new.utils.ViewUtils;

import com.jackandphantom.circularprogressbar.CircleProgressbar;

import de.hdodenhof.circleimageview.CircleImageView;

public class TeddyDialog extends DialogFragment {
    private static final String WHAT = "WHAT";
    private static final String SAMPLES = "SAMPLES";

    int what,samples;
    /**
     * current is the progress percentage shown on the bar; increment is how far each reading
     * advances it.
     */
    int current,increment;

    ImageView icon;
    TextView title,valueText;
    CircleProgressbar progressbar;
    ImageButton close;

    TextView username;
    CircleImageView profilePicture;

    LinearLayout saveLayout;
    AppCompatButton save,rerun;

    /**
     * Set in onAttach from the host activity, which must implement DatabaseListener, and cleared
     * in onDetach.
     */
    DatabaseListener databaseListener = null;

    /**
     * Set in onAttach from the parent fragment, which must implement TeddyDialogListener, and
     * cleared in onDetach.
     */
    TeddyDialogListener listener = null;

    public static TeddyDialog getInstance(int what,int samples){
        Bundle bundle = new Bundle();
        bundle.putInt(WHAT,what);
        bundle.putInt(SAMPLES,samples);

        TeddyDialog t = new TeddyDialog();
        t.setArguments(bundle);

        return t;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not cancellable, so the dialog ends only through close, save or teddyDisconnected, each
        // of which tells the listener first.
        setCancelable(false);
        return inflater.inflate(R.layout.teddy,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        icon = (ImageView)view.findViewById(R.id.icon);
        title = (TextView)view.findViewById(R.id.title);
        username = (TextView)view.findViewById(R.id.username);
        valueText = (TextView)view.findViewById(R.id.value);
        profilePicture = (CircleImageView)view.findViewById(R.id.profile_picture);
        progressbar = (CircleProgressbar)view.findViewById(R.id.progress);
        close = (ImageButton)view.findViewById(R.id.close);

        saveLayout = (LinearLayout)view.findViewById(R.id.save_layout);
        save = (AppCompatButton)view.findViewById(R.id.save);
        rerun = (AppCompatButton)view.findViewById(R.id.rerun);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        what = getArguments().getInt(WHAT);
        samples = getArguments().getInt(SAMPLES);

        // The progress starts at 0 and rises by 2 per reading.
        current = 0;
        increment = 2;

        User user = databaseListener.getCurrentUser();
        username.setText(user.getDisplayName());
        profilePicture.setImageBitmap(user.getProfilePicture(getActivity()));

        // TEMPERATURE_AMBIENT shows the ambient title; any other value shows the body title.
        if (what == Temperature.TEMPERATURE_AMBIENT) title.setText(R.string.meas_ambient);
        else title.setText(R.string.meas_body);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.cancel();
                dismiss();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.saveData();
                dismiss();
            }
        });

        rerun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns the dialog to its starting state while it stays open. The save row is
                // hidden, the bar is zeroed and set back to the primary colour over any
                // temperature tint, and 0.0 is shown in the current scale; only then is the parent
                // asked to run again.
                saveLayout.setVisibility(View.INVISIBLE);
                current = 0;
                increment = 2;
                progressbar.setProgress(0);
                progressbar.setForegroundProgressColor(getActivity().getResources().getColor(R.color.colorPrimary));
                valueText.setText(Temperature.format(0.0,databaseListener.getMeasurementScale()));
                listener.rerun();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        databaseListener = (DatabaseListener)activity;
        listener = (TeddyDialogListener)getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        databaseListener = null;
        listener = null;
    }

    /**
     * Called by the host for each reading after the view is set up; the value is formatted in the
     * scale the host currently reports.
     */
    public void onData(double value,boolean over) {
        valueText.setText(Temperature.format(value,databaseListener.getMeasurementScale()));
        // Only TEMPERATURE_OBJECT tints the circle by the measured temperature; other values leave
        // the colour unchanged.
        if ( what == Temperature.TEMPERATURE_OBJECT )
            progressbar.setForegroundProgressColor(ViewUtils.temperatureColor(getActivity(),value));

        if (over){
            // The last reading animates the bar to full over 1000 ms.
            progressbar.setProgressWithAnimation(100, 1000);
            saveLayout.setVisibility(View.VISIBLE);
        }
        else {
            // Until the last reading the bar cycles as a busy indicator. After 49 readings current
            // is 98; the 50th reaches 100 and is reset to 0 without animation.
            current+=increment;
            if(current>=100){
                current = 0;
                progressbar.setProgress(current);
            }
            else{
                // Each step animates over 100 ms.
                progressbar.setProgressWithAnimation(current, 100);
            }
        }
    }

    /**
     * Ends the dialog the same way as the close button: the parent's cancel first, then dismiss.
     */
    public void teddyDisconnected() {
        listener.cancel();
        dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            // Window features must be requested before content is set, so the title bar is removed
            // here, before the fragment's view is attached.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog.getWindow() != null) {
            // The window exists by onStart, so it is stretched to fill the screen here, with a
            // white background in place of the default dialog frame.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getActivity().getResources().getColor(android.R.color.white)));
        }
    }

    public interface TeddyDialogListener {
        void cancel();
        void saveData();
        void rerun();
    }
}

/*
 * Shows the signed-in user's name and picture and the sensor connection state, and drives
 * temperature measurements through the host activity, which must implement both TeddyListener and
 * DatabaseListener. The scan button asks the activity to start scanning. Each measure button picks
 * ambient or object readings, creates a fresh TemperatureHandler observed by this fragment and
 * opens a TeddyDialog under the TEDDY tag. Readings come in through teddyData and are fed to the
 * handler. On each update the current value goes to the dialog, and until the handler reports
 * completion another reading is requested 100 ms later. The dialog calls back into saveData, rerun
 * and cancel.
 */
package co.altaro.teddytheguardian_new.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.altaro.teddytheguardian_new.R;
import co.altaro.teddytheguardian_new.custom_views.TeddyDialog;
import co.altaro.teddytheguardian_new.listener.DatabaseListener;
import co.altaro.teddytheguardian_new.listener.TeddyListener;
import co.altaro.teddytheguardian_new.model.Temperature;
import co.altaro.teddytheguardian_new.model.User;
import co.altaro.teddytheguardian_new.sensor.TemperatureHandler;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer to follow the active TemperatureHandler, and TeddyDialogListener to receive
 * its save, rerun and cancel callbacks.
 */
public class HomeFragment extends Fragment implements Observer, TeddyDialog.TeddyDialogListener {


    ProgressBar bar;
    Button scan;
    FrameLayout scanLayout;
    CircleImageView imageView;
    TextView sensorConn, username;

    ImageView teddy;
    Button measureAmbient, measureBody;
    private String SCALE = "";
    TeddyListener listener = null;
    DatabaseListener databaseListener = null;

    TemperatureHandler temperatureHandler;

    static final private String AMBIENT = "AMBIENT";
    static final private String OBJECT = "OBJECT";
    static final private String TEDDY = "TEDDY";
    /**
     * Passed both to each TemperatureHandler and to TeddyDialog, so the two receive the same
     * limit.
     */
    static final private int MAX_NUM_OF_MEASURES = 100;
    /**
     * Static, so the chosen kind, AMBIENT or OBJECT, is shared by every instance and outlives a
     * recreated fragment in the same process; teddyData, saveData and rerun all depend on it.
     */
    private static String CURRENT = "";
    /**
     * Holds the latest value read from the handler, so saveData posts the last reading the dialog
     * was sent.
     */
    double temperatureResult;
    /**
     * True while no measurement is running; update ignores notifications while it is set, and
     * cancel sets it to end the request loop.
     */
    boolean over = true;


    public static HomeFragment getInstance() {
        return new HomeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scanLayout = (FrameLayout) view.findViewById(R.id.scanLayout);
        scan = (Button) view.findViewById(R.id.scan);
        bar = (ProgressBar) view.findViewById(R.id.progress);
        sensorConn = (TextView) view.findViewById(R.id.sensor_conn);
        measureAmbient = (Button) view.findViewById(R.id.measure_abient);
        measureBody = (Button) view.findViewById(R.id.measure_body);
        imageView = (CircleImageView) view.findViewById(R.id.profile_picture);
        username = (TextView) view.findViewById(R.id.username);
        teddy = (ImageView) view.findViewById(R.id.teddy);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The current user and scale come from the database listener assigned in onAttach.
        User curr = databaseListener.getCurrentUser();
        SCALE = databaseListener.getMeasurementScale();
        username.setText(curr.getDisplayName());
        imageView.setImageBitmap(curr.getProfilePicture(getActivity()));


        // This is the connection state at creation only; later changes arrive through
        // teddyIsConnected and teddyIsDisconnected.
        if (listener.isTeddyConnected()) {
            scanLayout.setVisibility(View.GONE);
            sensorConn.setText(R.string.teddy_connected);
            teddy.setImageResource(R.drawable.teddy_ikona);

        } else {
            sensorConn.setText(R.string.teddy_not_connected);
            teddy.setImageResource(R.drawable.teddy_dim);
        }

        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Scanning needs location permission and Bluetooth. Without location the tap does
                // nothing, and with Bluetooth off it only asks the activity to enable it.
                if (listener.isLocationAllowed()) {

                    if (listener.isBluetoothEnabled()) {
                        listener.startScanning();
                        // The button text is cleared while the progress bar shows; stoppedScanning
                        // restores both.
                        scan.setText("");
                        bar.setVisibility(View.VISIBLE);

                    } else listener.tryEnableBluetooth();

                }

            }
        });


        measureAmbient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Order matters: over is cleared before the request so that update does not drop
                // the first reading. The new handler replaces the field, so later samples go only
                // to it.
                if (listener.isTeddyConnected()) {
                    over = false;
                    listener.startMeasurement();
                    CURRENT = AMBIENT;
                    temperatureHandler = new TemperatureHandler(20, MAX_NUM_OF_MEASURES);
                    temperatureHandler.addObserver(HomeFragment.this);


                    // Shown under the TEDDY tag, which sendToTeddy and teddyIsDisconnected use to
                    // find it again.
                    TeddyDialog.getInstance(Temperature.TEMPERATURE_AMBIENT, MAX_NUM_OF_MEASURES).show(getChildFragmentManager(), TEDDY);
                } else Toast.makeText(getActivity(), R.string.teddy_not_connected, Toast.LENGTH_SHORT).show();


            }
        });


        measureBody.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same sequence as the ambient button; only CURRENT and the temperature type
                // passed to the dialog differ.
                if (listener.isTeddyConnected()) {
                    over = false;
                    listener.startMeasurement();
                    CURRENT = OBJECT;
                    temperatureHandler = new TemperatureHandler(20, MAX_NUM_OF_MEASURES);
                    temperatureHandler.addObserver(HomeFragment.this);

                    TeddyDialog.getInstance(Temperature.TEMPERATURE_OBJECT, MAX_NUM_OF_MEASURES).show(getChildFragmentManager(), TEDDY);
                } else
                    Toast.makeText(getActivity(), R.string.teddy_not_connected, Toast.LENGTH_SHORT).show();


            }
        });

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts throw ClassCastException unless the activity implements DatabaseListener and
        // TeddyListener.
        this.databaseListener = (DatabaseListener) activity;
        this.listener = (TeddyListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing listener keeps a delayed request posted in update from reaching a detached
        // activity.
        this.listener = null;
    }

    public void teddyIsConnected() {
        scanLayout.setVisibility(View.GONE);
        sensorConn.setText(R.string.teddy_connected);
        teddy.setImageResource(R.drawable.teddy_ikona);

    }

    /**
     * Besides showing the scan controls again, this tells an open measurement dialog that the
     * sensor is gone; findFragmentByTag returns null when no dialog is showing.
     */
    public void teddyIsDisconnected() {
        scanLayout.setVisibility(View.VISIBLE);
        sensorConn.setText(R.string.teddy_not_connected);
        teddy.setImageResource(R.drawable.teddy_dim);
        TeddyDialog dialog = (TeddyDialog) getChildFragmentManager().findFragmentByTag(TEDDY);
        if (dialog != null) {
            dialog.teddyDisconnected();
        }
    }


    /**
     * Only one of the two readings is kept, chosen by CURRENT: with CURRENT set to OBJECT,
     * teddyData(22.5, 36.6) adds 36.6. A measurement must have been started so that
     * temperatureHandler is set.
     */
    public void teddyData(double ambient, double object) {
        if (CURRENT.equals(AMBIENT))
            temperatureHandler.addSample(ambient);
        else temperatureHandler.addSample(object);


    }


    /**
     * The over parameter shadows the field and is passed through unchanged, telling the dialog
     * whether this value is the last. Nothing is sent when the dialog is not showing.
     */
    void sendToTeddy(double value, boolean over) {

        TeddyDialog dialog = (TeddyDialog) getChildFragmentManager().findFragmentByTag(TEDDY);
        if (dialog != null) {
            dialog.onData(value, over);
        }

    }


    /**
     * Called when a scan ends; undoes what the scan button's click changed.
     */
    public void stoppedScanning() {
        scan.setText(R.string.scan);
        bar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void update(Observable o, Object arg) {


        // Notifications that arrive after cancel, or after the handler has finished, are dropped
        // because over is then true.
        if (!over) {
            temperatureResult = temperatureHandler.getCurrent();
            Log.d("devlog", "result=" + temperatureResult);
            // over is taken from the handler, so the loop stops as soon as the handler reports the
            // measurement complete.
            over = temperatureHandler.isOver();

            sendToTeddy(temperatureResult, over);

            if (over) {
                Log.d("devlog", "ja sam gotov");
                Log.d("devlog", "rezultat je " + temperatureResult);
            } else {

                // keep requesting samples until the handler reports the measurement is complete
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Once the fragment is detached no more readings are requested.
                        if (listener != null)
                            listener.startMeasurement();
                    }
                }, 100);


            }
        }


    }

    @Override
    public void saveData() {
        // Any CURRENT other than OBJECT, including its initial value, posts the result as ambient
        // data.
        if (CURRENT.equals(OBJECT))
            databaseListener.postObjectData(temperatureResult, Temperature.TEMPERATURE_SENSOR);
        else databaseListener.postAmbientData(temperatureResult, Temperature.TEMPERATURE_SENSOR);
    }

    @Override
    public void rerun() {
        // Repeats the last kind of measurement, because CURRENT is left unchanged; the fresh
        // handler discards the previous run's samples.
        if (listener.isTeddyConnected()) {
            listener.startMeasurement();
            over = false;
            temperatureHandler = new TemperatureHandler(20, MAX_NUM_OF_MEASURES);
            temperatureHandler.addObserver(this);
        } else
            Toast.makeText(getActivity(), R.string.teddy_not_connected, Toast.LENGTH_SHORT).show();

    }

    @Override
    public void cancel() {
        // Only the flag changes: the next update is ignored and no further reading is requested.
        // CURRENT stays, so saveData and rerun still know the kind.
        over = true;
    }
}

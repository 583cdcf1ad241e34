/*
 * Hosts every screen in one container and is the single way the fragments reach storage,
 * navigation and the sensor, through the listener interfaces it implements. onCreate builds the
 * DatabaseFactory, registers this activity as the sensor manager's listener and shows
 * HomeFragment, and the bottom buttons then call navigate. Saving or deleting an event also
 * schedules or cancels its Alarm, and each reading is stored locally before it is pushed to the
 * server. Sensor callbacks go only to a HomeFragment that is on screen and are dropped otherwise.
 */
package co.altaro.teddytheguardian_new.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import co.altaro.teddytheguardian_new.R;
import co.altaro.teddytheguardian_new.custom_classes.Alarm;
import co.altaro.teddytheguardian_new.fragment.AddEventFragment;
import co.altaro.teddytheguardian_new.fragment.EventFragment;
import co.altaro.teddytheguardian_new.fragment.HomeFragment;
import co.altaro.teddytheguardian_new.fragment.ProfileFragment;
import co.altaro.teddytheguardian_new.listener.AppNavigationListener;
import co.altaro.teddytheguardian_new.listener.DatabaseListener;
import co.altaro.teddytheguardian_new.listener.Navigation;
import co.altaro.teddytheguardian_new.listener.TeddyListener;
import co.altaro.teddytheguardian_new.model.DatabaseFactory;
import co.altaro.teddytheguardian_new.model.Event;
import co.altaro.teddytheguardian_new.model.Temperature;
import co.altaro.teddytheguardian_new.model.User;
import co.altaro.teddytheguardian_new.sensor.IDGButtonManager;
import co.altaro.teddytheguardian_new.utils.Permissions;
import co.altaro.teddytheguardian_new.utils.ServerUtils;

import java.util.List;

/**
 * Hosts the screens, keeps the storage and talks to the sensor through IDGButtonManager. Sensor
 * news reaches HomeFragment while it is on screen.
 */
public class MainActivity extends AppCompatActivity implements DatabaseListener, TeddyListener,
        AppNavigationListener, IDGButtonManager.IDGListener {

    /**
     * Request codes for requestPermissions and startActivityForResult; they differ so that the two
     * kinds of result can be told apart.
     */
    private static final int REQUEST_LOCATION = 1, REQUEST_ENABLE_BT = 2;
    // setting with the temperature scale, "CELSIUS" or "FAHRENHEIT"
    private static final String SCALE = "SCALE";

    /**
     * Created in onCreate, before any fragment can call the storage methods below.
     */
    DatabaseFactory database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        database = new DatabaseFactory(this);

        // The singleton manager gets the application context, while the listener is this activity;
        // a recreated activity runs onCreate again and sets itself as the listener anew.
        IDGButtonManager.getInstance().initWith(getApplicationContext());
        IDGButtonManager.getInstance().setListener(this);

        // On recreation the FragmentManager restores its own fragments, so adding here again would
        // put a second HomeFragment on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, HomeFragment.getInstance()).commit();
        }
        findViewById(R.id.nav_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigate(Navigation.HOME);
            }
        });
        findViewById(R.id.nav_events).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigate(Navigation.EVENTS);
            }
        });
        findViewById(R.id.nav_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigate(Navigation.PROFILE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow acts like Back and pops the last screen that show() pushed.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // navigation

    @Override
    public void navigate(Navigation where) {
        switch (where) {
            case HOME:
                // HomeFragment was added without addToBackStack, so popping the whole stack
                // inclusively leaves it as the only screen.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
            case EVENTS:
                show(EventFragment.getInstance());
                break;
            case PROFILE:
                // The profile screen gets the user read from the database at the moment of the
                // click.
                show(ProfileFragment.getInstance(getCurrentUser()));
                break;
            case ADD_EVENT:
                show(AddEventFragment.getInstance());
                break;
        }
    }

    @Override
    public void editEvent(Event event) {
        // Opens the same screen as ADD_EVENT, filled in with the given event.
        show(AddEventFragment.getInstance(event));
    }

    private void show(Fragment fragment) {
        // Each screen replaces the container's content and is pushed on the back stack, so Back
        // returns to the screen before it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment).addToBackStack(null).commit();
    }

    /**
     * @return the HomeFragment when it is on screen, else null
     */
    private HomeFragment home() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // A HomeFragment that is attached but not visible, for example while it is being replaced,
        // gets no sensor updates.
        if (fragment instanceof HomeFragment && fragment.isVisible())
            return (HomeFragment) fragment;
        return null;
    }

    // storage

    @Override
    public User getCurrentUser() {
        return database.getCurrentUser();
    }

    @Override
    public String getMeasurementScale() {
        // With no stored setting the scale is "CELSIUS".
        return PreferenceManager.getDefaultSharedPreferences(this).getString(SCALE, "CELSIUS");
    }

    @Override
    public void postAmbientData(double value, int manual) {
        postData(value, Temperature.TEMPERATURE_AMBIENT, manual);
    }

    @Override
    public void postObjectData(double value, int manual) {
        postData(value, Temperature.TEMPERATURE_OBJECT, manual);
    }

    private void postData(double value, int what, int manual) {
        // The reading is stamped with the time of this call, not with the time the sensor measured
        // it.
        Temperature temperature = new Temperature(getCurrentUser(), value, System.currentTimeMillis(), what, manual);
        // The local copy is written first and only then handed to ServerUtils for the server.
        database.saveTemperature(temperature);
        ServerUtils.pushData(this, temperature);
    }

    @Override
    public List<Event> getAllEvents() {
        return database.getAllEvents();
    }

    @Override
    public void deleteEvent(Event event) {
        database.deleteEvent(event);
        // Cancelling with the same event keeps the stored rows and the scheduled alarms in step.
        Alarm.cancel(this, event);
    }

    @Override
    public void onEventUpdated(Event event) {
        // saveEvent returns a copy that carries the database id, so a new event (id DEFAULT_ID) is
        // scheduled with its real id; popping the stack then closes the edit screen.
        Alarm.schedule(this, database.saveEvent(event));
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onUserUpdated(User user) {
        database.saveUser(user);
        // After the profile is saved, every pushed screen is dropped and home is shown.
        navigate(Navigation.HOME);
    }

    // sensor

    @Override
    public boolean isTeddyConnected() {
        return IDGButtonManager.getInstance().isTeddyConnected();
    }

    @Override
    public boolean isLocationAllowed() {
        if (ContextCompat.checkSelfPermission(this, Permissions.LOCATION) == PackageManager.PERMISSION_GRANTED)
            return true;
        // The request runs asynchronously: this call returns false now, and the caller has to ask
        // again once the user has granted the permission.
        ActivityCompat.requestPermissions(this, new String[]{Permissions.LOCATION}, REQUEST_LOCATION);
        return false;
    }

    @Override
    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // getAdapter returns null on a device without Bluetooth, which counts as not enabled.
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public void tryEnableBluetooth() {
        // Shows the system dialog that asks the user to switch Bluetooth on; its answer comes back
        // under REQUEST_ENABLE_BT.
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
    }

    @Override
    public void startScanning() {
        IDGButtonManager.getInstance().startScaning();
    }

    @Override
    public void startMeasurement() {
        IDGButtonManager.getInstance().StartTemperatureMeasure();
    }

    @Override
    public void onTemperature(double ambient, double object) {
        // home() is null unless HomeFragment is on screen, and in that case the reading is simply
        // dropped.
        HomeFragment home = home();
        if (home != null)
            home.teddyData(ambient, object);
    }

    @Override
    public void onSensorConnecting(String deviceType) {
        // Connecting is only logged; the screen changes on connected or disconnected.
        Log.d("btlog", "connecting " + deviceType);
    }

    @Override
    public void onSensorConnected(String deviceType) {
        HomeFragment home = home();
        if (home != null)
            home.teddyIsConnected();
    }

    @Override
    public void onSensorDisconnected(String deviceType) {
        HomeFragment home = home();
        if (home != null)
            home.teddyIsDisconnected();
    }

    @Override
    public void stoppedScanning() {
        HomeFragment home = home();
        if (home != null)
            home.stoppedScanning();
    }
}

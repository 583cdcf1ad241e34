package co.altaro.teddytheguardian_new.listener;

/**
 * What HomeFragment asks of the host activity about the sensor.
 */
public interface TeddyListener {
    boolean isTeddyConnected();

    /**
     * Asks for the permission when it is missing.
     */
    boolean isLocationAllowed();

    boolean isBluetoothEnabled();

    void tryEnableBluetooth();

    void startScanning();

    void startMeasurement();
}

/*
 * Smooths a stream of temperature samples and tells observers when the reading settles. The first
 * bufferLength samples fill a buffer; after that a sample within 0.1 of the buffer mean ends the
 * run with the mean as result, otherwise it takes a buffer slot. Past maxSamples the mean is used
 * regardless, and observers hear of every sample.
 */
package co.altaro.teddytheguardian_new.sensor;

import java.util.Observable;

public class TemperatureHandler extends Observable
{
    private double current;
    private double[] buffer;
    private int bufferLength;
    private int bufferIndex;
    private boolean over;
    private int maxSamples;
    private int dataCounter;

    public TemperatureHandler(int bufferLength, int maxSamples)
    {
        over = false;
        bufferIndex = 0;
        dataCounter = 0;
        this.bufferLength = bufferLength;
        this.maxSamples = maxSamples;
        buffer = new double[bufferLength];
    }

    private double mean()
    {
        double sum = 0.0;
        for (double d : buffer)
            sum += d;
        return sum / bufferLength;
    }

    public void addSample(double sample)
    {
        dataCounter++;
        current = sample;
        if (dataCounter > maxSamples)
        {
            current = mean();
            over = true;
        }
        else
        {
            // bufferIndex wraps round once the buffer is full, so the sample count tells filling
            if (dataCounter <= bufferLength)
            {
                buffer[bufferIndex] = sample;
                bufferIndex++;
            }
            else
            {
                // Example with bufferLength 3 and buffer 36.4, 36.5, 36.6: the mean is 36.5, so a
                // sample of 36.55 settles at 36.5, while 36.8 goes into the buffer.
                double d = mean();
                if (Math.abs(d - sample) < 0.1)
                {
                    current = d;
                    over = true;
                    setChanged();
                    notifyObservers();
                }
                else
                {
                    bufferIndex++;
                    bufferIndex %= bufferLength;
                    buffer[bufferIndex] = sample;
                }
            }
        }

        // Also runs after a settled sample, so observers are notified twice for it.
        setChanged();
        notifyObservers();

    }

    public double getCurrent() { return current; }
    public boolean isOver() {return over;}
}

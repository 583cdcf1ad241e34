/*
 * Checks rules that need no screen: date text from DateUtils, temperature text and unit conversion
 * from Temperature, and when TemperatureHandler decides a measurement is over. The Robolectric
 * application context supplies the string resources behind month names and units.
 */
package co.altaro.teddytheguardian_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.altaro.teddytheguardian_new.model.Temperature;
import co.altaro.teddytheguardian_new.sensor.TemperatureHandler;
import co.altaro.teddytheguardian_new.utils.DateUtils;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    Context context = RuntimeEnvironment.getApplication();

    @Test
    public void datesReadWithOrdinalsAndMonthNames() {
        // Ordinals follow English rules: 1st, 2nd and 3rd, th for 11 to 13, then 21st, 22nd and
        // 23rd again. A month outside 1 to 12, such as 13, prints NA.
        assertEquals("January 1st, 2020.", DateUtils.getDate(context, "1 1 2020"));
        assertEquals("February 2nd, 2020.", DateUtils.getDate(context, 2, 2, 2020));
        assertEquals("March 3rd, 2020.", DateUtils.getDate(context, "3 3 2020"));
        assertEquals("April 11th, 2020.", DateUtils.getDate(context, "11 4 2020"));
        assertEquals("May 12th, 2020.", DateUtils.getDate(context, "12 5 2020"));
        assertEquals("June 13th, 2020.", DateUtils.getDate(context, "13 6 2020"));
        assertEquals("July 21st, 2020.", DateUtils.getDate(context, "21 7 2020"));
        assertEquals("December 22nd, 2020.", DateUtils.getDate(context, "22 12 2020"));
        assertEquals("NA 23rd, 2020.", DateUtils.getDate(context, "23 13 2020"));
        assertEquals("August 4th, 2020. 9:05", DateUtils.getDateTime(context, 4, 8, 2020, 9, 5));
    }

    @Test
    public void dateTimeTextReadsBackWhole() {
        Calendar day = Calendar.getInstance();
        day.set(2021, Calendar.MARCH, 14, 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        long nineThirty = day.getTimeInMillis() + (9 * 60 + 30) * 60 * 1000;
        // A time with zero seconds survives formatDateTime followed by dateToMillis exactly; text
        // that does not parse gives 0.
        assertEquals(nineThirty, DateUtils.dateToMillis(context, DateUtils.formatDateTime(context, nineThirty)));
        assertEquals(0, DateUtils.dateToMillis(context, "not a date"));
    }

    @Test
    public void temperaturesFormatAndConvert() {
        assertEquals("98.6 ℉", Temperature.format(37.0, "FAHRENHEIT"));
        assertEquals("37.0 ℃", Temperature.format(37.0, "CELSIUS"));
        assertEquals("37.0 ℉", Temperature.withExtension(37.0, "FAHRENHEIT"));
        // Only upper-case FAHRENHEIT selects ℉; lower case falls back to ℃.
        assertEquals("℃", Temperature.extension("fahrenheit"));
        assertEquals(-40.0, Temperature.celsiusToFahrenheit(-40.0), 1e-9);
        assertEquals(37.0, Temperature.fahrenheitToCelsius(98.6), 1e-9);
        assertEquals(98.6, Temperature.scaled(37.0, "FAHRENHEIT"), 1e-9);
        assertEquals(37.0, Temperature.scaled(37.0, "CELSIUS"), 0);
    }

    @Test
    public void steadyReadingsSettleOnTheirMean() {
        TemperatureHandler handler = new TemperatureHandler(20, 100);
        for (int i = 0; i < 20; i++)
            handler.addSample(36.5 + (i % 2) * 0.1);
        assertFalse(handler.isOver());
        handler.addSample(37.0);
        assertFalse(handler.isOver());
        handler.addSample(36.56);
        assertTrue(handler.isOver());
        // 36.57 is the mean of all 22 samples: ten of 36.5, ten of 36.6, 37.0 and 36.56 sum to
        // 804.56, and 804.56 / 22 ≈ 36.571.
        assertEquals(36.57, handler.getCurrent(), 0.001);
    }

    @Test
    public void unsteadyReadingsEndOnTheMeanAfterTheLimit() {
        TemperatureHandler handler = new TemperatureHandler(4, 10);
        for (int i = 0; i < 10; i++)
            handler.addSample(i % 2 == 0 ? 30.0 : 40.0);
        assertFalse(handler.isOver());
        // Before the limit, the current value is the latest sample, 40.0.
        assertEquals(40.0, handler.getCurrent(), 0);
        handler.addSample(35.0);
        assertTrue(handler.isOver());
        // Past the limit of 10, the result is the mean of all 11 samples: five 30s, five 40s and
        // 35 sum to 385, and 385 / 11 = 35.0.
        assertEquals(35.0, handler.getCurrent(), 0);
    }
}

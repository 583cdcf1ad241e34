/*
 * Tests the database layer through a DatabaseFactory.Helper on the Robolectric application. User
 * and Temperature create, update, read, filter and delete rows, and out-of-range input is replaced
 * by defaults when stored. Readings are compared by their times, which times() pulls out in list
 * order.
 */
package co.altaro.teddytheguardian_new.model;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    DatabaseFactory.Helper helper = new DatabaseFactory.Helper(RuntimeEnvironment.getApplication());

    private static long[] times(List<Temperature> readings) {
        long[] times = new long[readings.size()];
        for (int i = 0; i < times.length; i++)
            times[i] = readings.get(i).getTime();
        return times;
    }

    @Test
    public void usersAreSanitisedInsertedUpdatedAndDeleted() {
        // Gender code 7 is read back as FEMALE, and the dotted birthday as the default, so unknown
        // values are replaced when stored.
        long id = User.createUpdate(helper, new User("Ana", 7, "19.2.2017", ""));
        User ana = User.getCurrent(helper, id);
        assertEquals(Gender.FEMALE, ana.getGender());
        assertEquals("1 1 2010", ana.getBirthday());

        User changed = new User(id, "Ana B", Gender.MALE, "19 2 2017", "/p.jpg");
        assertEquals(id, User.createUpdate(helper, changed));
        assertEquals(changed.toString(), User.getCurrent(helper, id).toString());

        // insertUserWithId returns -1 when the id is already taken and the given id otherwise.
        assertEquals(-1, User.insertUserWithId(helper, new User(id, "Taken", Gender.MALE, "1 2 2015", "")));
        assertEquals(42, User.insertUserWithId(helper, new User(42, "Bo", Gender.MALE, "1 2 2015", "")));
        assertEquals(2, User.getAll(helper).size());

        User.delete(helper, changed);
        assertEquals("Bo", User.getAll(helper).get(0).getName());
        // Asking for a deleted id gives the default user, whose display name is the built-in one.
        assertEquals(User.DEFAULT_ID, User.getCurrent(helper, id).getId());
        assertEquals("Teddy The Guardian", User.getCurrent(helper, User.DEFAULT_ID).getDisplayName());
    }

    @Test
    public void readingsAreSanitisedOrderedFilteredAndDeleted() {
        User ana = User.getCurrent(helper, User.createUpdate(helper, new User("Ana", Gender.FEMALE, "1 1 2015", "")));
        // Manual code 9 here and what code 5 below are out of range; the list shows them stored as
        // TEMPERATURE_SENSOR and TEMPERATURE_AMBIENT.
        long ambient = Temperature.insert(helper, new Temperature(ana, 22.0, 1000, Temperature.TEMPERATURE_AMBIENT, 9));
        Temperature.insert(helper, new Temperature(ana, 21.0, 3000, 5, Temperature.TEMPERATURE_MANUAL));
        long body = Temperature.insert(helper, new Temperature(ana, 37.2, 2000, Temperature.TEMPERATURE_OBJECT, Temperature.TEMPERATURE_SENSOR));
        Temperature.insert(helper, new Temperature(User.def(), 36.9, 4000, Temperature.TEMPERATURE_OBJECT, Temperature.TEMPERATURE_SENSOR));

        List<Temperature> all = Temperature.getAll(helper);
        // getAll returns readings newest first, including the default user's reading.
        assertEquals("[4000, 3000, 2000, 1000]", java.util.Arrays.toString(times(all)));
        assertEquals(Temperature.TEMPERATURE_AMBIENT, all.get(1).getWhat());
        assertEquals(Temperature.TEMPERATURE_SENSOR, all.get(3).getManual());
        assertEquals(User.DEFAULT_ID, all.get(0).getUser().getId());
        assertEquals("Ana", all.get(1).getUser().getName());
        assertEquals("[4000, 2000]", java.util.Arrays.toString(times(Temperature.getAllBody(helper))));
        assertEquals("[3000, 1000]", java.util.Arrays.toString(times(Temperature.getAllAmbient(helper))));
        // Body lists hold only TEMPERATURE_OBJECT readings, ambient lists hold the two ambient
        // ones, and getUserBody keeps one user's body readings.
        assertEquals("[2000]", java.util.Arrays.toString(times(Temperature.getUserBody(helper, ana))));

        // Inserting with an existing id replaces that row and returns the same id.
        assertEquals(body, Temperature.insert(helper, new Temperature(body, ana, 37.5, 2000, Temperature.TEMPERATURE_OBJECT, Temperature.TEMPERATURE_SENSOR)));
        assertEquals(37.5, Temperature.getUserBody(helper, ana).get(0).getValue(), 0);

        Temperature.delete(helper, ambient);
        assertEquals(3, Temperature.getAll(helper).size());
        // deleteForUser removes only that user's readings, so the default user's reading at 4000
        // remains, and one users row is left.
        Temperature.deleteForUser(helper, ana);
        assertEquals("[4000]", java.util.Arrays.toString(times(Temperature.getAll(helper))));
        assertEquals(1, User.getAll(helper).size());
    }
}

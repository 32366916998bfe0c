/*
 * Checks the length rule in PasswordRequirementsPrefsRepository: with nothing saved it reports 4.
 * Server JSON is then parsed through PasswordRequirementsDeserializer and saved, and a new
 * repository on the same application reads the saved length, 7, back. This shows the rule is kept
 * in the app's storage, not in the repository object.
 */
package dk.garlarex.mobilbillet.utils.password.requirements;

import android.app.Application;

import com.google.gson.GsonBuilder;

import dk.garlarex.mobilbillet.model.serializers.PasswordRequirementsDeserializer;
import dk.garlarex.mobilbillet.remote.PasswordRequirements;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/**
 * A plain Application instead of the app's own, which this test does not need.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PasswordRequirementsTest {

    @Test
    public void serverRuleIsParsedKeptAndDefaultsToFour() {
        PasswordRequirementsPrefsRepository repository =
                new PasswordRequirementsPrefsRepository(RuntimeEnvironment.getApplication());
        // Before anything is saved, the length is 4.
        assertEquals(4, repository.getRequirements().getLength());

        // The minimum sits nested under customers, then passwords, then minimumLength, as the
        // deserializer reads it.
        PasswordRequirements fromServer = new GsonBuilder()
                .registerTypeAdapter(PasswordRequirements.class, new PasswordRequirementsDeserializer())
                .create()
                .fromJson("{\"customers\":{\"passwords\":{\"minimumLength\":7}}}", PasswordRequirements.class);
        repository.saveRequirements(fromServer);

        // A new instance reads 7 back, so the value was stored, not just kept in the first object.
        assertEquals(7, new PasswordRequirementsPrefsRepository(RuntimeEnvironment.getApplication())
                .getRequirements().getLength());
    }
}

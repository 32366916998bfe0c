/*
 * Gson deserializer that reduces a larger configuration object to a PasswordRequirements holding
 * only the minimum password length.
 */
package dk.garlarex.mobilbillet.model.serializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import dk.garlarex.mobilbillet.remote.PasswordRequirements;

import java.lang.reflect.Type;

public class PasswordRequirementsDeserializer implements JsonDeserializer<PasswordRequirements> {

    @Override
    public PasswordRequirements deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Walks root, customers, passwords, minimumLength in turn; each level must be present and
        // of the expected shape, since there is no default and the chained accessors throw
        // otherwise.
        int minimumLength = json.getAsJsonObject() // root
                .getAsJsonObject("customers") // customers
                .getAsJsonObject("passwords") // passwords
                .get("minimumLength") // minimumLength
                .getAsInt();
        return new PasswordRequirements(minimumLength);
    }

}

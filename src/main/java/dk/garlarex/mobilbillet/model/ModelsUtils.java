/*
 * Builds one shared Gson lazily and uses it for JSON serialization, deserialization and the
 * Retrofit converter factory. get reads the field first and enters the synchronized lazyInit only
 * while it is still null. lazyInit checks again, so two racing callers build only one instance.
 */
package dk.garlarex.mobilbillet.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dk.garlarex.mobilbillet.model.serializers.PasswordRequirementsDeserializer;
import dk.garlarex.mobilbillet.remote.PasswordRequirements;

import retrofit2.Converter;
import retrofit2.converter.gson.GsonConverterFactory;

public class ModelsUtils {

    /**
     * The field is public, so assigning it from outside replaces the instance that get returns.
     */
    public static Gson gson;

    public static Gson get() {
        if (gson == null) {
            lazyInit();
        }

        return gson;
    }

    private static synchronized Gson lazyInit() {
        if (gson == null) {
            gson = initialize();
        }

        return gson;
    }

    /**
     * Dates are read and written with the yyyy-MM-dd'T'HH:mm:ss pattern, and PasswordRequirements
     * goes through its own deserializer.
     */
    private static Gson initialize() {
        return new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            .registerTypeAdapter(PasswordRequirements.class, new PasswordRequirementsDeserializer())
            .create();
    }

    public static Converter.Factory getGsonConverterFactory() {
        return GsonConverterFactory.create(get());
    }

    public static <M> M deserialize(String value, Class<M> classOfT) {
        return get().fromJson(value, classOfT);
    }

    public static String serialize(Object value) {
        return get().toJson(value);
    }

}

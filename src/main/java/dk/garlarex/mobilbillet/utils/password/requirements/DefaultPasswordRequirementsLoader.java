/*
 * Loads password requirements from the unauthorized remote API asynchronously and reports them to
 * an optional listener. A successful body is saved to the repository before the listener hears it,
 * so later loads without a usable response can answer from storage. An empty body or a network
 * failure is answered with whatever the repository returns instead.
 */
package dk.garlarex.mobilbillet.utils.password.requirements;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dk.garlarex.mobilbillet.remote.GarlaRexUnAuthorizedAPI;
import dk.garlarex.mobilbillet.remote.PasswordRequirements;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DefaultPasswordRequirementsLoader implements PasswordRequirementsLoader {

    private final GarlaRexUnAuthorizedAPI service;

    private final PasswordRequirementsRepository repository;

    public DefaultPasswordRequirementsLoader(@NonNull GarlaRexUnAuthorizedAPI service, @NonNull PasswordRequirementsRepository repository) {
        this.service = service;
        this.repository = repository;
    }

    @Override
    public void loadPasswordRequirements(@Nullable final Listener listener) {
        // enqueue returns at once, and the listener is called later from a Retrofit callback,
        // never from within this method.
        service.getPaswordRequirements().enqueue(new Callback<PasswordRequirements>() {
            @Override
            public void onResponse(Call<PasswordRequirements> call, Response<PasswordRequirements> response) {
                PasswordRequirements requirements = response.body();
                // An unsuccessful response has no body; fall back to the stored requirements
                if (requirements != null) {
                    repository.saveRequirements(requirements);
                } else {
                    requirements = repository.getRequirements();
                }
                if (listener != null) {
                    listener.onRequirementsLoaded(requirements);
                }
            }

            @Override
            public void onFailure(Call<PasswordRequirements> call, Throwable t) {
                if (listener != null) {
                    // A transport failure leaves the repository untouched and reports the last
                    // saved or default requirements.
                    listener.onRequirementsLoaded(repository.getRequirements());
                }
            }
        });
    }
}

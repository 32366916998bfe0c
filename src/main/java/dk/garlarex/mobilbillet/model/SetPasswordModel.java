/*
 * Wraps one password string; the static from factory builds the model and stores the given value.
 */
package dk.garlarex.mobilbillet.model;

@SuppressWarnings("UnusedDeclaration")
public class SetPasswordModel {

    String password;

    public static SetPasswordModel from (String password) {
        SetPasswordModel model = new SetPasswordModel();
        model.password = password;

        return model;
    }

}

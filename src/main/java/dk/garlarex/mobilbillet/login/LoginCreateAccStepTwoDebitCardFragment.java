/*
 * Empty subclass; all behavior comes from DibsPreAuthorizatonFragment unchanged.
 */
package dk.garlarex.mobilbillet.login;

import dk.garlarex.mobilbillet.payments.DibsPreAuthorizatonFragment;

public class LoginCreateAccStepTwoDebitCardFragment extends DibsPreAuthorizatonFragment {

}

/*
 * Order confirmation that adds an Integer transactionId, null when unset.
 */
package dk.garlarex.mobilbillet.model;

@SuppressWarnings("UnusedDeclaration")
public class DibsOrderConfirmModel extends OrderConfirmModel {

    public Integer transactionId;

    public DibsOrderConfirmModel() {
    }

}

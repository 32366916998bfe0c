/*
 * Wraps the list of season order options; the constructor stores the given list as is.
 */
package dk.garlarex.mobilbillet.model;

import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class SeasonTicketOrderInfoMainDataModel {

    public List<SeasonOrderInfo> seasonOrderInfo;

    public SeasonTicketOrderInfoMainDataModel(List<SeasonOrderInfo> seasonOrderInfo) {
        this.seasonOrderInfo = seasonOrderInfo;
    }

}

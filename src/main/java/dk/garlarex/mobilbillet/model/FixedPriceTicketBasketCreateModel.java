/*
 * Basket request for a fixed-price product. validFrom defaults to the object's creation time,
 * formatted by DateTimeUtils.
 */
package dk.garlarex.mobilbillet.model;

import dk.garlarex.mobilbillet.utils.date.DateTimeUtils;

import java.util.Date;

@SuppressWarnings("UnusedDeclaration")
public class FixedPriceTicketBasketCreateModel extends BasketCreateModel {

    public int productId;

    public String deviceId;

    public String validFrom = DateTimeUtils.format(new Date());

}

package dk.garlarex.mobilbillet.remote;

import dk.garlarex.mobilbillet.model.CustomerEditModel;
import dk.garlarex.mobilbillet.model.CustomerModel;
import dk.garlarex.mobilbillet.model.DibsOrderConfirmModel;
import dk.garlarex.mobilbillet.model.FavoriteInventory;
import dk.garlarex.mobilbillet.model.FixedPriceProductModel;
import dk.garlarex.mobilbillet.model.FixedPriceTicketBasketCreateModel;
import dk.garlarex.mobilbillet.model.FixedPriceTicketBasketModel;
import dk.garlarex.mobilbillet.model.HexRgbDayCodeModel;
import dk.garlarex.mobilbillet.model.MultiTripIssuedTicketBasketCreateModel;
import dk.garlarex.mobilbillet.model.MultiTripIssuedTicketBasketModel;
import dk.garlarex.mobilbillet.model.MultiTripTicketBasketCreateModel;
import dk.garlarex.mobilbillet.model.MultiTripTicketBasketModel;
import dk.garlarex.mobilbillet.model.OrderConfirmModel;
import dk.garlarex.mobilbillet.model.OrderInfoModel;
import dk.garlarex.mobilbillet.model.SeasonCardBasketModel;
import dk.garlarex.mobilbillet.model.SeasonIdTypesModel;
import dk.garlarex.mobilbillet.model.SeasonOrderInfo;
import dk.garlarex.mobilbillet.model.SeasonTicketBasketCreateModel;
import dk.garlarex.mobilbillet.model.SetPasswordModel;
import dk.garlarex.mobilbillet.model.SingleTripTicketBasketCreateModel;
import dk.garlarex.mobilbillet.model.SingleTripTicketBasketModel;
import dk.garlarex.mobilbillet.model.TicketInventory;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Query;

/**
 * Endpoints that need a logged-in user. NetworkClient serves them through the client with the
 * token authenticator, so a 401 response goes to TokenAuthenticator before reaching the caller.
 * The path versions (v1 to v5) differ per endpoint and must match the server, so change each one
 * separately. The ticket inventory path fixes maxExpiredTickets=5, and Retrofit appends deviceId
 * as a second query parameter. The multi trip confirm call reuses the issue-ticket create model as
 * its body. The favorite delete call sends the order number as the form field "id".
 */
public interface GarlarexAPI {

    /**
     * Creates a basket for a single trip order.
     *
     * @param singleTripTicketBasketCreateModel the object with the order specs
     * @return the single trip basket model
     */
    @POST("v2/order/singletrip")
    Call<SingleTripTicketBasketModel> orderSingleTrip(@Body SingleTripTicketBasketCreateModel singleTripTicketBasketCreateModel);

    /**
     * Creates a basket for a fixed price product.
     *
     * @param fixedPriceBasketCreateModel the object with details about the basket.
     * @return the fixed price ticket basket model.
     */
    @POST("v3/order/fixedprice")
    Call<FixedPriceTicketBasketModel> orderFixedPrice(@Body FixedPriceTicketBasketCreateModel fixedPriceBasketCreateModel);

    /**
     * Retrieves all fixed price products.
     *
     * @return all fixed price products
     */
    @GET("v3/orderinfo/fixedpriceproducts")
    Call<FixedPriceProductModel[]> getFixedPriceProducts();

    /**
     * Creates a basket for a multi trip order.
     *
     * @param multiTripTicketBasketCreateModel the object with the order specs
     * @return the multi trip basket model
     */
    @POST("v2/order/multitrip")
    Call<MultiTripTicketBasketModel> orderMultiTrip(@Body MultiTripTicketBasketCreateModel multiTripTicketBasketCreateModel);

    /**
     * Creates a basket for issuing a ticket from a multi trip card.
     *
     * @param multiTripIssuedTicketBasketCreateModel the object with the order specs
     * @return the issued ticket basket model
     */
    @POST("v2/order/multitrip/issueticket")
    Call<MultiTripIssuedTicketBasketModel> multitripIssueTicket(@Body MultiTripIssuedTicketBasketCreateModel multiTripIssuedTicketBasketCreateModel);

    /**
     * Confirms a ticket issued from a multi trip card.
     *
     * @param multiTripIssuedTicketBasketCreateModel the object with the order specs
     * @return no content
     */
    @POST("v3/order/multitrip/confirmticket")
    Call<Void> confirmMultitripTicket(@Body MultiTripIssuedTicketBasketCreateModel multiTripIssuedTicketBasketCreateModel);

    /**
     * Retrieves order info for all the season ticket products available.
     *
     * @return the simplified information of the season card products
     */
    @GET("v1/orderinfo/season")
    Call<List<SeasonOrderInfo>> getSeasonTicketOrderInfo();


    /**
     * Retrieves the basket identifier.
     *
     * @param seasonTicketBasketCreateModel the order specs
     * @return the basket info.
     */
    @POST("v1/order/season")
    Call<SeasonCardBasketModel> orderSeasonTicket(@Body SeasonTicketBasketCreateModel seasonTicketBasketCreateModel);

    /**
     * Get order info from API
     *
     * @return order info
     */
    @GET("v2/orderinfo/singletrip")
    Call<OrderInfoModel> getGetSingleTripInfo();

    /**
     * Get order info from API
     *
     * @return order info
     */
    @GET("v2/orderinfo/multitrip")
    Call<OrderInfoModel> getGetMultiTripInfo();

    /**
     * Confirms an order paid with MobilePay.
     *
     * @return no content
     */
    @POST("v3/order/mobilepay/confirm")
    Call<Void> confirmPurchaseMobilePay(@Body OrderConfirmModel orderConfirmModel);

    /**
     * Confirms an order paid with DIBS.
     *
     * @return no content
     */
    @POST("v2/order/dibs/confirm")
    Call<Void> confirmPurchaseDibs(@Body DibsOrderConfirmModel orderConfirmModel);

    /**
     * Retrieves the ticket inventory.
     *
     * @param deviceId the device identifier
     *
     * @return the ticket inventory.
     */
    @GET("v5/tickets?maxExpiredTickets=5")
    Call<TicketInventory> getTicketsInventory(@Query("deviceId") String deviceId);

    /**
     * Retrieves the identification card types for season tickets.
     *
     * @return the identification card types.
     */
    @GET("v1/tickets/season/idTypes")
    Call<List<SeasonIdTypesModel>> getSeasonIdTypes();

    /**
     * Sets the password for an authenticated user.
     *
     * @param setPasswordModel Object
     *
     * @return no content
     */
    @POST("v1/account/setpassword")
    Call<Void> setPassword(@Body SetPasswordModel setPasswordModel);

    /**
     * Retrieves user customer profile
     *
     * @return customer response
     */
    @POST("v1/customer/profile/get")
    Call<CustomerModel> getCustomer();

    /**
     * Updates the customer profile
     *
     * @return void
     */
    @POST("v1/customer/profile/update")
    Call<Void> editCustomer(@Body CustomerEditModel customer);

    /**
     * Uploads the identification image of season cards.
     *
     * @param params Map with params
     *
     * @return upload status
     */
    @Multipart
    @POST("v1/tickets/idImage")
    Call<String> postIdImage(@PartMap Map<String, RequestBody> params);

    /**
     * Get image to validation
     *
     * @param controlCode the control code
     *
     * @return Response model
     */
    @GET("v1/tickets/idImage")
    Call<ResponseBody> getIdImage(@Query("controlCode") String controlCode);

    /**
     * Get the current daycode and color
     *
     * @return Response model
     */
    @GET("v2/daycode/current")
    Call<HexRgbDayCodeModel> getHexRgbDayCode();

    /**
     * Call to get all user saved favorites
     *
     * @return the favorite inventory
     */
    @POST("v1/favorite/list")
    Call<FavoriteInventory> getFavoriteInventory();

    /**
     * Call to delete favorite purchase
     *
     * @param orderNumber order number of ticket
     *
     * @return void
     */
    @FormUrlEncoded
    @POST("v1/favorite/delete")
    Call<Void> deleteFavoritePurchase(@Field("id") String orderNumber);
}

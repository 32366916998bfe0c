/*
 * Static helpers for tickets. They map passenger counts or names to a passenger type and its
 * string resource, format prices and dates in the app locale, and shift dates between the app time
 * zone and UTC. They also decide whether a ticket is active, still valid or blocked by an invalid
 * time span. The Retrofit order-info requests replace each failed, empty or out-of-range answer
 * with a fixed default, so every callback gets data rather than an error. The ID image upload
 * records sent control codes in the app's ImageSendValidator and moves the file out of temp only
 * after the server accepts it.
 */
package dk.garlarex.mobilbillet.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;

import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.FixedPriceTicketModel;
import dk.garlarex.mobilbillet.model.MultiTripIssuedTicketModel;
import dk.garlarex.mobilbillet.model.MultiTripTicketFavoriteModel;
import dk.garlarex.mobilbillet.model.OrderInfoModel;
import dk.garlarex.mobilbillet.model.SeasonIdTypesModel;
import dk.garlarex.mobilbillet.model.SeasonOrderInfo;
import dk.garlarex.mobilbillet.model.SeasonTicketFavoriteModel;
import dk.garlarex.mobilbillet.model.SeasonTicketModel;
import dk.garlarex.mobilbillet.model.SingleTripTicketFavoriteModel;
import dk.garlarex.mobilbillet.model.SingleTripTicketModel;
import dk.garlarex.mobilbillet.model.enums.PassengerTypeModel;
import dk.garlarex.mobilbillet.model.enums.PaymentType;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.mobilbillet.utils.date.DateTimeUtils;
import dk.garlarex.mobilbillet.utils.image.ImageSendValidator;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.functions.Action1;

public class TicketHelper {

    private static final String TAG = "TicketHelper";
    public static final int MAX_EXPIRED_IN_THE_LIST = 5;
    /**
     * Lead time of 300,000 ms, or five minutes, that checkIfDateActive subtracts from a start
     * time.
     */
    public static final long TICKET_ACTIVE_BEFORE_START_MS = 5 * 60 * 1000;
    private static final int ERROR_CODE_CONFLICT = 409;


    /**
     * Fallback handed to zone-range callbacks when the server reply fails, is empty or has an
     * unusable range.
     */
    public static final OrderInfoModel DEFAULT_ORDER_INFO = new OrderInfoModel(2,20);
    /**
     * Single-entry fallback list for season order info; this one list instance goes to every
     * callback that needs a default.
     */
    private static final List<SeasonOrderInfo> DEFAULT_SEASON_TICKET_INFO = new ArrayList<>(Collections.singletonList(new SeasonOrderInfo(0,"","",30,365)));
    /**
     * Single-entry fallback list for season ID types, shared by every callback that falls back.
     */
    private static final List<SeasonIdTypesModel> DEFAULT_SEASON_ID_TYPES_VALUES = new ArrayList<>(Collections.singletonList(new SeasonIdTypesModel(0,"","","")));

    /**
     * Scans the season order info list held by MBApp and returns the name of the first entry whose
     * id equals ticketType. It returns null when the list is not loaded or no id matches.
     */
    @Nullable
    public static String getSeasonTicketType(int ticketType)
    {
        String name = null;
        List<SeasonOrderInfo> list = MBApp.get().getSeasonOrderInfoList();
        if(list !=null)
        {
            for (int i = 0; i<list.size(); i++)
            {
                if(list.get(i).id == ticketType)
                {
                    name=list.get(i).name;
                    break;
                }
            }
        }
        return name;
    }

    /**
     * Returns a single-passenger type only when exactly one count is 1 and the other two are 0.
     * Any other mix, including all zeros, is Group: 2 adults gives Group, while 1 child alone
     * gives Child.
     */
    private static PassengerTypeModel getType(int numberOfAdults, int numberOfChildren, int numberOfSeniors) {
        if (numberOfAdults == 1 && numberOfChildren == 0 && numberOfSeniors == 0) {
            return PassengerTypeModel.Adult;
        } else if (numberOfAdults == 0 && numberOfChildren == 1 && numberOfSeniors == 0) {
            return PassengerTypeModel.Child;
        } else if (numberOfAdults == 0 && numberOfChildren == 0 && numberOfSeniors == 1) {
            return PassengerTypeModel.Senior;
        } else {
            return PassengerTypeModel.Group;
        }
    }

    public static PassengerTypeModel getType(FixedPriceTicketModel ticket) {
        return getType(ticket.numberOfAdults, ticket.numberOfChildren, ticket.numberOfSeniors);
    }

    public static PassengerTypeModel getType(SingleTripTicketModel ticket) {
        return getType(ticket.numberOfAdults, ticket.numberOfChildren, ticket.numberOfSeniors);
    }

    public static PassengerTypeModel getType(MultiTripIssuedTicketModel ticket) {
        return getType(ticket.numberOfAdults, ticket.numberOfChildren, ticket.numberOfSeniors);
    }

    public static int getTypeStringId(FixedPriceTicketModel ticket) {
        return getTypeStringId(ticket.numberOfAdults, ticket.numberOfChildren, ticket.numberOfSeniors);
    }

    public static int getTypeStringId(MultiTripIssuedTicketModel ticket) {
        return getTypeStringIdMultitip(ticket.numberOfAdults, ticket.numberOfChildren, ticket.numberOfSeniors);
    }

    public static int getTypeStringId(SingleTripTicketFavoriteModel ticket) {
        return getTypeStringId(ticket.numberOfAdults, ticket.numberOfChildren, ticket.numberOfSeniors);
    }

    public static int getTypeStringId(SingleTripTicketModel ticket) {
        return getTypeStringId(ticket.numberOfAdults, ticket.numberOfChildren, ticket.numberOfSeniors);
    }

    public static int getTypeStringId(SeasonTicketFavoriteModel ticket) {
        return getTypeStringId(ticket.numberOfAdults, ticket.numberOfChildren, ticket.numberOfSeniors);
    }

    /**
     * Dibs maps to the credit card label and MobilePay to its own label. Anything else, null
     * included, maps to the unknown-method error string; equals is called on the constants, so a
     * null argument does not throw.
     */
    public static int getPaymentMethodStringResId(PaymentType paymentType){
        return PaymentType.Dibs.equals(paymentType) ? R.string.payment_method_creditcard: PaymentType.MobilePay.equals(paymentType) ? R.string.payment_method_mobilepay : R.string.uierror_payment_method_unknown;
    }

    /**
     * Same rule as getType(int, int, int) but yields the label resource: exactly one passenger of
     * one kind picks that kind, and everything else picks the group label.
     */
    private static int getTypeStringId(int numberOfAdults, int numberOfChildren, int numberOfSeniors) {
        if (numberOfAdults == 1 && numberOfChildren == 0 && numberOfSeniors == 0) {
            return R.string.zoneticket_type_adult;
        } else if (numberOfAdults == 0 && numberOfChildren == 1 && numberOfSeniors == 0) {
            return R.string.zoneticket_type_child;
        } else if (numberOfAdults == 0 && numberOfChildren == 0 && numberOfSeniors == 1) {
            return R.string.zoneticket_type_senior;
        } else {
            return R.string.zoneticket_type_group;
        }
    }

    /**
     * Picks by priority rather than exact counts: any adult gives the adult label, else any child
     * gives the child label, else senior, even when all counts are zero.
     */
    private static int getTypeStringIdMultitip(int numberOfAdults, int numberOfChildren, int numberOfSeniors) {
        if (numberOfAdults > 0) {
            return R.string.zoneticket_type_adult;
        } else if (numberOfChildren>0) {
            return R.string.zoneticket_type_child;
        } else {
            return R.string.zoneticket_type_senior;
        }
    }

    /**
     * Compares passengerType exactly and case-sensitively against the enum constant names; any
     * unrecognized string maps to Group.
     */
    public static PassengerTypeModel getType(MultiTripTicketFavoriteModel ticket) {
        return ticket.passengerType.equals(PassengerTypeModel.Adult.name()) ? PassengerTypeModel.Adult : ticket.passengerType.equals(PassengerTypeModel.Child.name()) ? PassengerTypeModel.Child : ticket.passengerType.equals(PassengerTypeModel.Senior.name()) ? PassengerTypeModel.Senior : PassengerTypeModel.Group;
    }

    public static int getTypeStringId(PassengerTypeModel type) {
        switch (type) {
            case Adult:
                return R.string.zoneticket_type_adult;
            case Child:
                return R.string.zoneticket_type_child;
            case Senior:
                return R.string.zoneticket_type_senior;
            default:
                return R.string.zoneticket_type_group;
        }
    }

    /**
     * Parses the server date string with DateTimeUtils, then applies the same rule as the Date
     * overload.
     */
    public static boolean checkIfDateActive(String dateString) {
        return checkIfDateActive(DateTimeUtils.parse(dateString));
    }

    /**
     * A ticket counts as active from five minutes before its start: with a start at 12:00 this
     * returns true from 11:55 onward and stays true afterwards.
     */
    public static boolean checkIfDateActive(Date date) {
        return date.getTime() - TICKET_ACTIVE_BEFORE_START_MS <= System.currentTimeMillis();
    }

    /**
     * True only while the date is strictly in the future, so a ticket ending at this very
     * millisecond is no longer valid.
     */
    public static boolean checkIfDateValid(Date date) {
        return date.getTime() > System.currentTimeMillis();
    }

    /**
     * Uses the currency format of MBApp.defaultLocale for grouping and decimals and blanks the
     * currency symbol. It then strips character 160, the Unicode no-break space, which some
     * locales put between amount and symbol or use as a grouping separator.
     */
    public static String formatPrice(float price) {
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getCurrencyInstance(MBApp.defaultLocale);
        DecimalFormatSymbols decimalFormatSymbols = decimalFormat.getDecimalFormatSymbols();
        decimalFormatSymbols.setCurrencySymbol("");
        decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        return decimalFormat.format(price).replace(String.valueOf((char) 160), "");
    }

    /**
     * Builds a new formatter on each call, using MBApp.defaultLocale for month names but the
     * device's default time zone; quoted text such as 'kl.' is printed literally.
     */
    private static String formatDateTime(Date dateTime, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, MBApp.defaultLocale);
        formatter.setTimeZone(TimeZone.getDefault());
        return formatter.format(dateTime);
    }

    public static String formatDateTime(long dateTime) {
        return formatDateTime(new Date(dateTime));
    }

    public static String formatDateTime(Date dateTime) {
        return formatDateTime(dateTime, "d. MMM yy 'kl.' HH.mm");
    }

    public static String formatDateTimeNoHours(Date dateTime) {
        return formatDateTime(dateTime, "d. MMM yyyy");
    }

    public static String formatDateTimeNoHoursShortYear(Date dateTime) {
        return formatDateTime(dateTime, "d. MMM yy");
    }

    public static String formatDateTimeTwoLines(Date dateTime) {
        // Same layout as formatDateTime(Date), with a line break before the time for two-row
        // layouts.
        return formatDateTime(dateTime, "d. MMM yy\n'kl.' HH.mm");
    }

    /**
     * Returns null when DateTimeUtils.parse yields null; otherwise returns the full date-time
     * pattern.
     */
    public static String formatDateTimeFromServer(String serverDate) {
        Date resultDate = DateTimeUtils.parse(serverDate);
        return resultDate == null ? null : formatDateTime(resultDate);
    }

    public static String formatDateTimeFromServerNoHours(String serverDate) {
        Date resultDate = DateTimeUtils.parse(serverDate);
        return resultDate == null ? null : formatDateTimeNoHours(resultDate);
    }

    public static String formatDateTimeFromServerNoHoursShortYear(String serverDate) {
        Date resultDate = DateTimeUtils.parse(serverDate);
        return resultDate == null ? null : formatDateTimeNoHoursShortYear(resultDate);
    }

    /**
     * Shifts the wall-clock time from MBApp.defaultTimeZone to UTC before sending;
     * convertDateFromServer performs the reverse shift.
     */
    public static Date prepareDateForServer(Date dateTime) {
        return DateTimeUtils.convertToTimeZone(dateTime, MBApp.defaultTimeZone, DateTimeUtils.TIMEZONE_UTC);
    }

    public static Date convertDateFromServer(Date dateTime) {
        return DateTimeUtils.convertToTimeZone(dateTime, DateTimeUtils.TIMEZONE_UTC, MBApp.defaultTimeZone);
    }

    /**
     * Parses with parseDateFromServer, then shifts the result from UTC into the app time zone.
     */
    public static Date convertDateFromServer(String dateTime) {
        return convertDateFromServer(DateTimeUtils.parseDateFromServer(dateTime));
    }

    /**
     * Requests the multi-trip zone range; the callback receives either the server model or
     * DEFAULT_ORDER_INFO.
     */
    public static void getMultiTripTripZonesCountArray(Action1<OrderInfoModel> callback) {
        getZonesCountArray(NetworkClient.get().getGarlarexAPI().getGetMultiTripInfo(), callback);
    }

    public static void getSingleTripZonesCountArray(Action1<OrderInfoModel> callback) {
        getZonesCountArray(NetworkClient.get().getGarlarexAPI().getGetSingleTripInfo(), callback);
    }

    /**
     * The callback receives the server's season order info list, or DEFAULT_SEASON_TICKET_INFO
     * when the call fails or returns no entries.
     */
    public static void getSeasonTicketOrderInfo(Action1<List<SeasonOrderInfo>> callback)
    {
        sendSeasonTicketRequest(NetworkClient.get().getGarlarexAPI().getSeasonTicketOrderInfo(), callback);
    }

    public static void getSeasonTicketValidationInfo(Action1<List<SeasonIdTypesModel>> callback)
    {
        sendSeasonTicketValidationRequest(NetworkClient.get().getGarlarexAPI().getSeasonIdTypes(), callback);
    }

    /**
     * Each outcome ends in exactly one callback call. A non-empty body is passed through, while an
     * unsuccessful response, a null or empty body, or a network failure yields
     * DEFAULT_SEASON_ID_TYPES_VALUES.
     */
    private static void sendSeasonTicketValidationRequest(Call<List<SeasonIdTypesModel>> call, final Action1<List<SeasonIdTypesModel>> callback)
    {
        call.enqueue(new Callback<List<SeasonIdTypesModel>>() {
            @Override
            public void onResponse(Call<List<SeasonIdTypesModel>> call, Response<List<SeasonIdTypesModel>> response) {
                if (response.isSuccess() && response.body() != null) {
                    List<SeasonIdTypesModel> seasonIdTypesModels = response.body();
                    if(seasonIdTypesModels.size()>0)
                    {
                        callback.call(seasonIdTypesModels);
                    }
                    else
                    {
                        callback.call(DEFAULT_SEASON_ID_TYPES_VALUES);
                    }
                }
                else
                {
                    callback.call(DEFAULT_SEASON_ID_TYPES_VALUES);
                }
            }
            @Override
            public void onFailure(Call<List<SeasonIdTypesModel>> call, Throwable throwable) {
                callback.call(DEFAULT_SEASON_ID_TYPES_VALUES);
            }
        });
    }

    /**
     * Same pattern as the ID types request: a non-empty list passes through, and every other
     * outcome yields DEFAULT_SEASON_TICKET_INFO.
     */
    private static void sendSeasonTicketRequest(Call<List<SeasonOrderInfo>> call, final Action1<List<SeasonOrderInfo>> callback)
    {
        call.enqueue(new Callback<List<SeasonOrderInfo>>() {
            @Override
            public void onResponse(Call<List<SeasonOrderInfo>> call, Response<List<SeasonOrderInfo>> response) {
                if (response.isSuccess() && response.body() != null) {
                    List<SeasonOrderInfo> seasonOrderInfos = response.body();
                    if(seasonOrderInfos.size()>0)
                    {
                        callback.call(seasonOrderInfos);
                    }
                    else
                    {
                        callback.call(DEFAULT_SEASON_TICKET_INFO);
                    }
                }
                else
                {
                    callback.call(DEFAULT_SEASON_TICKET_INFO);
                }
            }
            @Override
            public void onFailure(Call<List<SeasonOrderInfo>> call, Throwable throwable) {
                callback.call(DEFAULT_SEASON_TICKET_INFO);
            }
        });
    }

    /**
     * Shared by the single-trip and multi-trip zone requests, so both apply the same range check
     * and fallback.
     */
    private static void getZonesCountArray(Call<OrderInfoModel> call, final Action1<OrderInfoModel> callback) {
        call.enqueue(new Callback<OrderInfoModel>() {
            @Override
            public void onResponse(Call<OrderInfoModel> call, Response<OrderInfoModel> response) {
                if (response.isSuccess() && response.body() != null) {
                    OrderInfoModel model = response.body();
                    // Rejects a range the pickers cannot use: a minimum of zero or less, or a
                    // maximum below the minimum. A range of 3 to 3 passes and gives one option.
                    if (model.minZoneDistance <= 0 || model.maxZoneDistance < model.minZoneDistance){
                        callback.call(DEFAULT_ORDER_INFO);
                    } else {
                        callback.call(model);
                    }
                } else {
                    callback.call(DEFAULT_ORDER_INFO);
                }
            }

            @Override
            public void onFailure(Call<OrderInfoModel> call, Throwable t) {
                callback.call(DEFAULT_ORDER_INFO);
            }
        });
    }

    /**
     * Builds one label for each zone count from min to max inclusive: min 2 and max 5 gives 2, 3,
     * 4, 5. It expects a range that passed the check in the request callback above.
     */
    public static String[] getZonesCountArray(OrderInfoModel orderInfoModel) {
        String[] result = new String[orderInfoModel.maxZoneDistance - orderInfoModel.minZoneDistance + 1];
        for (int i = 0; i < result.length; i++) {
            result[i] = String.valueOf(orderInfoModel.minZoneDistance + i);
        }
        return result;
    }

    /**
     * Returns the labels 1 through length: length 3 gives 1, 2, 3, and length 0 gives an empty
     * array.
     */
    public static String[] getNumbersArray(int length) {
        String[] result = new String[length];
        for (int i = 0; i < result.length; i++) {
            result[i] = String.valueOf(i + 1);
        }
        return result;
    }

    /**
     * Fills a single-trip ticket with fixed sample values for every displayed field, including
     * large passenger counts, price and control code.
     */
    public static SingleTripTicketModel getDummySingleTicketModel() {

        SingleTripTicketModel test = new SingleTripTicketModel();
        test.validFrom = "2016-05-12T21:00:00";
        test.validTo = "2016-05-15T21:00:00";

        test.endZone = 4321;
        test.startZone = 4322;

        test.endAddress = "Bla bla bla bla bla bla bla bala bla lba bla bla";
        test.viaAddress = "j hklalkh kjhjk ldk lkjdlhl;askl;d jlasjd llsajl ";
        test.startAddress = "No way No way No way No way No way No way No way No way";
        test.endZoneName = "tatatatatatat a tatatta (124)";
        test.viaZoneName = "nonon noonn non onono noon onon dfdf (465)";
        test.startZoneName = "sttrrraat rst start sssttaaart (754)";
        test.numberOfSeniors = 15;
        test.numberOfChildren = 15;
        test.numberOfAdults = 15;
        test.price = 3440;
        test.zoneColorCode = 123;
        test.numberOfZones = 15;
        test.purchaserName = "Test Testsen";
        test.controlCode = 123456789;
        return test;
    }

    /**
     * Splits a duration in minutes into whole hours and leftover minutes: 135 gives hours 2 and
     * minutes 15, and 60 gives 1 and 0.
     */
    public static Pair<Integer, Integer> extractTicketPeriodPair(int validMinutes) {

        int minutes = (validMinutes % 60);
        int hours = (int) Math.floor(validMinutes / 60.0f);

        return new Pair<>(hours, minutes);
    }

    /**
     * Formats only the calendar date as year-month-day with an English locale, so digits and
     * layout do not follow the device locale; the formatter uses the default time zone.
     */
    public static String prepareSeasonTicketDateForServer(Date time) {

        SimpleDateFormat fmtOut = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        return fmtOut.format(time);
    }

    /**
     * Same priority order as for multi-trip tickets: adult if there is any adult, else child if
     * there is any child, otherwise senior.
     */
    public static int getTypeStringId(SeasonTicketModel ticket) {

        if (ticket.numberOfAdults > 0) {
            return R.string.zoneticket_type_adult;
        } else if (ticket.numberOfChildren>0) {
            return R.string.zoneticket_type_child;
        } else {
            return R.string.zoneticket_type_senior;
        }
    }

    /**
     * Returns false when the current time lies strictly inside any invalid time span, with both
     * span ends converted from UTC into the app time zone. A time exactly on a boundary, and a
     * ticket with no spans, counts as fine.
     */
    public static boolean ticketTimeOk(SeasonTicketModel ticket) {

        if(ticket.invalidTimeSpans!=null && ticket.invalidTimeSpans.size()>0) {

            // Calendar.getInstance captures the moment of this call, and each loop pass compares
            // that same moment against a span.
            Calendar calendar = Calendar.getInstance();
            for(int i=0; i<ticket.invalidTimeSpans.size(); i++) {

                Date fromDate = convertDateFromServer(ticket.invalidTimeSpans.get(i).from);
                Date toDate = convertDateFromServer(ticket.invalidTimeSpans.get(i).to);

                if(calendar.getTime().after(fromDate) && calendar.getTime().before(toDate)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Uploads a temp ID image only when the given device id matches this device's plain id and the
     * file is still in the temp folder.
     */
    public static void sendImageToServerIfNeeded(final Context context, String fileName, long ticketControlCode, String deviceId) {
        if (MBApp.getDeviceIdController(context).getPlain().equals(deviceId) && FileUtils.fileExistsInTemp(context, fileName)) {
            final File file = new File(context.getFilesDir() + "/temp/" + fileName);
            final ImageSendValidator validator = MBApp.getImageSendValidator(context);
            if (!validator.isControlCodeSent(ticketControlCode, fileName)) {
                // Marks the code as sent before the async request starts, so a repeat call while
                // it is in flight does not upload the same image again.
                validator.addControlCodeToSent(ticketControlCode, fileName);

                Map<String, RequestBody> map = createImagePostRequest(ticketControlCode, file);

                NetworkClient.get().getGarlarexAPI().postIdImage(map).enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        if (response.isSuccess()) {
                            // Moving the file out of temp stops later calls from uploading it,
                            // because fileExistsInTemp then fails for that name.
                            String toPath = context.getFilesDir() + "/" + file.getName();
                            FileUtils.moveFile(file.getAbsolutePath(), toPath);
                        } else {
                            AppLog.error(TAG, "FAILED TO UPLOAD IMAGE TO SERVER");
                            // Clears the sent mark so a later call can retry the upload; the
                            // failure callback below does the same.
                            validator.removeControlCodeFromSent(ticketControlCode, fileName);
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable throwable) {
                        AppLog.error(TAG, "Failed to send image to server", throwable);
                        validator.removeControlCodeFromSent(ticketControlCode, fileName);
                    }
                });
            }
        }
    }

    /**
     * Builds the multipart parts map for postIdImage: a plain-text control code and a JPEG file
     * part.
     */
    @NonNull
    private static Map<String, RequestBody> createImagePostRequest(long ticketControlCode, File file) {
        Map<String, RequestBody> map = new HashMap<>();

        map.put("controlCode", RequestBody.create(MediaType.parse("text/plain"), String.valueOf(ticketControlCode)));
        // The key embeds a quote and a filename, so the generated form-data header names the part
        // image and adds the file's name, sending it as a file upload rather than a plain field.
        map.put("image\"; filename=\"" + file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file));

        return map;
    }
}

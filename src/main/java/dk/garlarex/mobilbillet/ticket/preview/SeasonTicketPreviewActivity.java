/*
 * Shows a season ticket in one of two layouts, chosen by whether the customer identification is
 * all digits (an ID number) or something else (the file name of an ID photo). initViews stores the
 * ticket in a field and fills the shared front views. It then either shows the ID type and number,
 * or sets up the photo layout: a flippable front and back, with the photo loaded from internal
 * storage or, if the file is absent, downloaded, saved and then displayed. isValid and
 * setValidityResult also read the stored ticket, adding a ticketTimeOk check on top of the base
 * validity and reporting RESULT_RUSH_HOUR when that check fails.
 */
package dk.garlarex.mobilbillet.ticket.preview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.ModelsUtils;
import dk.garlarex.mobilbillet.model.SeasonIdTypesModel;
import dk.garlarex.mobilbillet.model.SeasonTicketModel;
import dk.garlarex.mobilbillet.model.enums.PassengerTypeModel;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.mobilbillet.utils.AnimationCompleteListener;
import dk.garlarex.mobilbillet.utils.ColorUtil;
import dk.garlarex.mobilbillet.utils.FileUtils;
import dk.garlarex.mobilbillet.utils.SnackbarHelper;
import dk.garlarex.mobilbillet.utils.TicketHelper;
import dk.garlarex.mobilbillet.utils.image.ImageLoader;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SeasonTicketPreviewActivity extends AbstractTicketPreviewActivity<SeasonTicketModel> {
    /**
     * Result code that setValidityResult sets instead of the base result when
     * TicketHelper.ticketTimeOk fails for the ticket.
     */
    public static final int RESULT_RUSH_HOUR = 8;

    /**
     * Gates flips on the photo layout and is created in onCreate; the click handler reads it at
     * click time.
     */
    private AnimationCompleteListener mAnimationCompleteListener;
    /**
     * Set only in the photo branch of initViews, and used by the getImageFromServer callback to
     * display the downloaded image.
     */
    private ImageLoader mImageLoader;
    /**
     * Set in initViews; isValid and setValidityResult read it, so they rely on initViews having
     * run first.
     */
    private SeasonTicketModel ticket;
    public static Intent createIntent(final SeasonTicketModel ticket) {
        final Intent intent = new Intent(MBApp.get(), SeasonTicketPreviewActivity.class);
        intent.putExtra("EXTRA_TICKET_SERIALIZED", ModelsUtils.serialize(ticket));
        return intent;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAnimationCompleteListener = new AnimationCompleteListener();
    }

    @Override
    protected Class<SeasonTicketModel> getTicketClass() {
        return SeasonTicketModel.class;
    }

    /**
     * The choice rests on customerIdentification.data matching one or more digits: 123456 selects
     * the ID-number layout, while any value containing another character, such as a file name,
     * selects the photo layout. initViews calls this again to decide which branch of views to
     * fill, so both calls must give the same answer.
     */
    @Override
    protected int getLayoutId() {
        SeasonTicketModel seasonTicketModel = getTicket();
        if (seasonTicketModel.customerIdentification.data.matches("[0-9]+")) {
            return R.layout.activity_season_ticket_preview;
        } else {
            return R.layout.activity_season_ticket_preview_photo;
        }
    }

    @Override
    protected void initViews() {
        ticket = getTicket();

        final TextView ticketType = (TextView) findViewById(R.id.ticket_type);
        final LinearLayout layoutWarning = (LinearLayout) findViewById(R.id.layout_warning);
        final TextView warningText = (TextView) findViewById(R.id.text_warning);
        final TextView fromAddress = (TextView) findViewById(R.id.season_ticket_from);
        final TextView price = (TextView) findViewById(R.id.price);
        final TextView validFromDate = (TextView) findViewById(R.id.valid_from_date);
        final TextView validUntilDate = (TextView) findViewById(R.id.valid_until_date);
        final TextView zoneCount = (TextView) findViewById(R.id.zone_count);
        final View zoneCountColor = findViewById(R.id.zone_count_color);
        final TextView controlCode = (TextView) findViewById(R.id.control_code);
        final TextView buyerName = (TextView) findViewById(R.id.buyer_name);
        final View seasonTicketTypeLabel = findViewById(R.id.ticket_warning);

        //Hide the label for all tickets that are not part time
        if (!ticket.isPartTime()) {
            seasonTicketTypeLabel.setVisibility(View.GONE);
        }

        zoneCount.setText(String.valueOf(ticket.numberOfZones));

        warningText.setText(ticket.infoText);
        // The warning block is hidden when invalidTimeSpans is null or empty and stays visible
        // otherwise; its text is set in either case.
        if (ticket.invalidTimeSpans == null) {
            layoutWarning.setVisibility(View.GONE);
        }
        if (ticket.invalidTimeSpans != null && ticket.invalidTimeSpans.size() <= 0) {
            layoutWarning.setVisibility(View.GONE);
        }
        // The type label follows the first non-zero count in the order adults, children, seniors:
        // 0 adults and 2 children give Child, and all-zero counts fall through to Senior.
        if (ticket.numberOfAdults > 0) {
            ticketType.setText(getTicketTypeString(PassengerTypeModel.Adult));
        } else if (ticket.numberOfChildren > 0) {
            ticketType.setText(getTicketTypeString(PassengerTypeModel.Child));
        } else {
            ticketType.setText(getTicketTypeString(PassengerTypeModel.Senior));
        }

        // The address always starts with the start zone. Via and end lines are appended on new
        // lines only when those names are non-empty, so a ticket with a start and an end but no
        // via shows two lines.
        final StringBuilder addressString = new StringBuilder(getString(R.string.ticket_preview_travelling_from, ticket.startZoneName));
        if (!TextUtils.isEmpty(ticket.viaZoneName)) {
            addressString.append("\n");
            addressString.append(getString(R.string.ticket_preview_travelling_via, ticket.viaZoneName));
        }

        if (!TextUtils.isEmpty(ticket.endZoneName)) {
            addressString.append("\n");
            addressString.append(getString(R.string.ticket_preview_travelling_to, ticket.endZoneName));
        }
        fromAddress.setText(addressString.toString());

        // Season validity is shown as dates only, without the time of day.
        validFromDate.setText(TicketHelper.formatDateTimeNoHours(TicketHelper.convertDateFromServer(ticket.validFrom)));
        validUntilDate.setText(TicketHelper.formatDateTimeNoHours(TicketHelper.convertDateFromServer(ticket.validTo)));
        controlCode.setText(getString(R.string.ticket_preview_controlcode, ticket.controlCode));

        price.setText(getString(R.string.ticket_preview_price, TicketHelper.formatPrice(ticket.price)));

        buyerName.setText(ticket.purchaserName);
        zoneCountColor.setBackgroundColor(ColorUtil.toAndroidColorInt(ticket.zoneColorCode));

        final View.OnClickListener closeClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        };
        findViewById(R.id.btn_close).setOnClickListener(closeClick);
        // Repeats the layout choice from getLayoutId: the ID-number layout shows the validation
        // type and number, and the photo layout fills the back face and loads the picture.
        if (getLayoutId() == R.layout.activity_season_ticket_preview) {
            final TextView validationType = (TextView) findViewById(R.id.season_ticket_id_confirm);
            final TextView validationCode = (TextView) findViewById(R.id.season_ticket_id_itself);
            // The ID type's display name is looked up by idTypeId in the app's season ID type
            // list, inserted into season_ticket_validation_id, and uppercased with
            // MBApp.defaultLocale.
            String idValidation = getString(R.string.season_ticket_validation_id, getValidationType(MBApp.get().getSeasonIdTypesModelList(), ticket.customerIdentification.idTypeId)).toUpperCase(MBApp.defaultLocale);
            validationType.setText(idValidation);
            validationCode.setText(ticket.customerIdentification.data);
        } else {
            final TextView ticketTypeB = (TextView) findViewById(R.id.ticket_type_back);
            final TextView buyerNameB = (TextView) findViewById(R.id.buyer_name_back);
            final View zoneCountColorB = findViewById(R.id.zone_count_color_back);
            zoneCountColorB.setBackgroundColor(ColorUtil.toAndroidColorInt(ticket.zoneColorCode));

            // The back face copies the type and buyer texts already set on the front, so these
            // lines must come after those setText calls.
            ticketTypeB.setText(ticketType.getText());
            buyerNameB.setText(buyerName.getText());
            // The image loader is created before the photo is requested, because both the direct
            // display and the download callback use mImageLoader.
            mImageLoader = MBApp.getImageLoader(getBaseContext());
            initLayoutFlip();
            ImageView miniPhoto = (ImageView) findViewById(R.id.season_card_picture);
            ImageView bigPhoto = (ImageView) findViewById(R.id.photo_validation);
            // The photo's file name is the identification data itself, stored in the app's
            // internal files directory. When that file is missing, the photo is fetched from the
            // server by control code.
            String pathToImage = getApplicationContext().getFilesDir() + "/" + ticket.customerIdentification.data;
            if (FileUtils.fileExistsInInternal(getBaseContext(), ticket.customerIdentification.data)) {
                mImageLoader.display(pathToImage, miniPhoto);
                mImageLoader.display(pathToImage, bigPhoto);
            } else {
                getImageFromServer(ticket.controlCode, ticket.customerIdentification.data, miniPhoto, bigPhoto);
            }
            findViewById(R.id.btn_close_back).setOnClickListener(closeClick);
        }

    }

    @Override
    protected int[] getTravelIconResources() {
        return new int[]{
                R.drawable.ic_bus,
                R.drawable.ic_train,
        };
    }

    /**
     * Requests the ID image by control code asynchronously. On a successful response the body is
     * decoded to a bitmap, saved under fileName in internal storage, and both image views are then
     * loaded from that saved file. An unsuccessful response and a failed call both show the same
     * error snackbar on the content view.
     */
    private void getImageFromServer(long controlCode, final String fileName, final ImageView imageView, final ImageView imageView2) {
        Map<String, RequestBody> map = new HashMap<>();
        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(controlCode));
        map.put("controlCode", requestBody);
        Call<ResponseBody> call = NetworkClient.get().getGarlarexAPI().getIdImage(String.valueOf(controlCode));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccess()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                    FileUtils.saveToInternalStorage(getApplicationContext(), bitmap, fileName, false);
                    mImageLoader.display(getApplicationContext().getFilesDir() + "/" + fileName, imageView);
                    mImageLoader.display(getApplicationContext().getFilesDir() + "/" + fileName, imageView2);
                } else {
                    SnackbarHelper.showError(findViewById(android.R.id.content), getString(R.string.ui_error_season_ticket_picture_failed));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                SnackbarHelper.showError(findViewById(android.R.id.content), getString(R.string.ui_error_season_ticket_picture_failed));
            }
        });
    }

    /**
     * Resolves the label through the application context rather than through the activity.
     */
    private String getTicketTypeString(final PassengerTypeModel type) {
        return MBApp.get().getString(TicketHelper.getTypeStringId(type));
    }

    /**
     * Makes a tap anywhere on the root flip between ticket_front and ticket_back, but only while
     * the animation listener allows it; the root is first put on a hardware layer with drawing
     * cache.
     */
    private void initLayoutFlip() {
        final ViewGroup rootLayout = (ViewGroup) findViewById(R.id.activity_root);
        rootLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        rootLayout.setDrawingCacheEnabled(true);
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mAnimationCompleteListener.isAnimationAllowed()) {
                    flipLayout(findViewById(R.id.activity_root),
                            findViewById(R.id.ticket_front),
                            findViewById(R.id.ticket_back),
                            mAnimationCompleteListener);
                }
            }
        });
    }

    /**
     * Linear scan that returns the displayName of the first entry whose id equals value; a null
     * list or no match yields a fixed fallback text instead of null.
     */
    private String getValidationType(List<SeasonIdTypesModel> seasonIdTypesModels, int value) {
        if (seasonIdTypesModels != null) {
            for (int i = 0; i < seasonIdTypesModels.size(); i++) {
                if (seasonIdTypesModels.get(i).id == value) {
                    return seasonIdTypesModels.get(i).displayName;
                }
            }
        }
        return "Error No validation type found";
    }

    /**
     * A season ticket counts as valid only if the base date check passes and
     * TicketHelper.ticketTimeOk also accepts the stored ticket.
     */
    @Override
    protected boolean isValid(Date validTo) {
        return super.isValid(validTo) && TicketHelper.ticketTimeOk(ticket);
    }

    /**
     * When ticketTimeOk fails, RESULT_RUSH_HOUR (8) is set as the result and the base result is
     * skipped.
     */
    @Override
    protected void setValidityResult() {
        if (TicketHelper.ticketTimeOk(ticket)) {
            super.setValidityResult();
        } else {
            setResult(RESULT_RUSH_HOUR);
        }
    }
}

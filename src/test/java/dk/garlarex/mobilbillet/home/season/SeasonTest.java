package dk.garlarex.mobilbillet.home.season;

import static dk.garlarex.mobilbillet.home.my.tickets.MyTicketsTestSupport.awaitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import dk.dibs.android.library.DibsPayment;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.MainActivity;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.home.my.tickets.MyTicketsTestSupport;
import dk.garlarex.mobilbillet.model.CustomerIdModel;
import dk.garlarex.mobilbillet.model.ModelsUtils;
import dk.garlarex.mobilbillet.model.OrderConfirmModel;
import dk.garlarex.mobilbillet.model.SeasonCardBasketModel;
import dk.garlarex.mobilbillet.model.SeasonTicketBasketCreateModel;
import dk.garlarex.mobilbillet.model.SeasonTicketModel;
import dk.garlarex.mobilbillet.navigation.items.BuySeasonNavigationItem;
import dk.garlarex.mobilbillet.navigation.items.FavoritesNavigationItem;
import dk.garlarex.mobilbillet.payments.DibsPaymentActivity;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.mobilbillet.ticket.preview.SeasonTicketPreviewActivity;
import dk.garlarex.mobilbillet.utils.TicketHelper;
import dk.garlarex.mobilbillet.utils.ViewUtils;
import dk.garlarex.mobilbillet.views.LocationCompleteTextView;
import dk.garlarex.mobilbillet.views.PinView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Season cards against the ticket server stand-in, whose id types are a photo (1) and the last four
 * digits of a student card (2), bought by a logged-in customer.
 */
@RunWith(RobolectricTestRunner.class)
public class SeasonTest {

    private final MBApp app = (MBApp) RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        MyTicketsTestSupport.buyer(app);
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getSeasonIdTypesModelList() != null && app.getSeasonOrderInfoList() != null;
            }
        });
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void aSeasonFavouriteBoughtAgainIsPaidAndBecomesASecondTicketWithItsPin() throws Exception {
        buySeasonCard("1234", true);
        new FavoritesNavigationItem().goToScreen(main, main);
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.list_zonetickets);
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == 2;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent again = awaitStarted(BuySeasonCardActivity.class);

        final BuySeasonCardActivity buy = Robolectric.buildActivity(BuySeasonCardActivity.class, again).setup().get();
        assertEquals("Periodekort", ((TextView) buy.findViewById(R.id.label_value_type)).getText().toString());
        assertEquals(View.GONE, buy.findViewById(R.id.check_add_to_favorites).getVisibility());
        ((CheckBox) buy.findViewById(R.id.check_accept)).setChecked(true);
        buy.findViewById(R.id.btn_action_approve).performClick();
        ShadowActivity.IntentForResult payment = shadowOf(buy).getNextStartedActivityForResult();
        final DibsPaymentActivity dibsActivity = Robolectric.buildActivity(DibsPaymentActivity.class, payment.intent).setup().get();
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dibsActivity.findViewById(R.id.dibs_payment_view) != null;
            }
        });
        DibsPayment dibs = (DibsPayment) dibsActivity.findViewById(R.id.dibs_payment_view);
        dibs.acceptPayment("4713");
        dibs.findViewWithTag(DibsPayment.PAY_TAG).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(buy).receiveResult(payment.intent, shadowOf(dibsActivity).getResultCode(), shadowOf(dibsActivity).getResultIntent());
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return buy.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(buy).getResultCode());
        assertEquals(null, shadowOf(buy).getResultIntent());
        List<SeasonTicketModel> tickets = seasonTickets();
        assertEquals(2, tickets.size());
        for (SeasonTicketModel ticket : tickets) {
            assertEquals("1234", ticket.customerIdentification.data);
            assertEquals(2, ticket.customerIdentification.idTypeId);
        }
    }

    @Test
    public void theStartScreenMakesABasketFromItsFieldsAndOpensThePurchase() throws Exception {
        View screen = fillStartScreen(new BuySeasonCardStartFragment());
        // The photo is chosen first; the student card's four digits instead
        chooseFromDropdown(screen.findViewById(R.id.dropdown_ticket_id), 1);
        PinView pin = (PinView) screen.findViewById(R.id.pin_view);
        for (int i = 0; i < 4; i++) {
            pin.setPinText(i, String.valueOf(i + 5));
        }
        assertTrue(screen.findViewById(R.id.btn_action_continue).isEnabled());
        screen.findViewById(R.id.btn_action_continue).performClick();

        Intent opened = awaitStarted(BuySeasonCardActivity.class);
        SeasonCardBasketModel basket = ModelsUtils.deserialize(opened.getStringExtra("SEASON_CARD_BASKET_MODEL_KEY"), SeasonCardBasketModel.class);
        assertEquals("Ungdomskort", basket.ticketType);
        assertEquals(1, basket.numberOfChildrens);
        assertEquals("Centrum Station", basket.startAddress);
        assertEquals("Engby Mark", basket.endAddress);
        assertEquals(60, basket.validDays);
        assertEquals("5678", basket.customerIdentification);
        assertEquals("5678", opened.getStringExtra("ID_DATA_KEY"));
    }

    @Test
    public void aPhotoSeasonCardOpensThePurchaseWithItsPicture() throws Exception {
        BuySeasonCardStartFragment start = new BuySeasonCardStartFragment();
        View screen = fillStartScreen(start);
        // A square photo from the gallery (request 7 of ImagePickerDelegate)
        File photo = new File(app.getCacheDir(), "id.png");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        start.onActivityResult(7, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        final ImageView image = (ImageView) screen.findViewById(R.id.image_id);
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image.getDrawable() instanceof GlideDrawable;
            }
        });
        screen.findViewById(R.id.btn_action_continue).performClick();

        final ImageView shown = (ImageView) Robolectric.buildActivity(BuySeasonCardActivity.class, awaitStarted(BuySeasonCardActivity.class)).setup().get().findViewById(R.id.image_id);
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown.getVisibility() == View.VISIBLE && shown.getDrawable() instanceof GlideDrawable;
            }
        });
    }

    @Test
    public void aSeasonTicketsPreviewShowsItsPin() throws Exception {
        buySeasonCard("4321", false);
        SeasonTicketPreviewActivity preview = Robolectric.buildActivity(SeasonTicketPreviewActivity.class,
                SeasonTicketPreviewActivity.createIntent(seasonTickets().get(0))).setup().get();
        assertEquals("4321", ((TextView) preview.findViewById(R.id.season_ticket_id_itself)).getText().toString());
        assertTrue(((TextView) preview.findViewById(R.id.season_ticket_id_confirm)).getText().toString().contains("STUDIEKORT"));
        assertEquals("Anna", ((TextView) preview.findViewById(R.id.buyer_name)).getText().toString());
    }

    /** The start screen, as BuySeasonNavigationItem opens it when SEASON_CARD_ENABLED is set, filled in for 60 days of the second type, one child, Centrum to Engby. */
    private View fillStartScreen(BuySeasonCardStartFragment start) throws Exception {
        ViewUtils.showFragment(main.getSupportFragmentManager(), start);
        main.onNavigationItemChanged(new BuySeasonNavigationItem());
        shadowOf(Looper.getMainLooper()).idle();
        View screen = main.findViewById(R.id.season_ticket_scroll);
        assertEquals(View.VISIBLE, screen.getVisibility());

        screen.findViewById(R.id.second_checkbox).performClick();
        chooseFromDropdown(screen.findViewById(R.id.dropdown_ticket_type), 1);
        pickAddress(screen, R.id.edit_from_address, "centrum", "Centrum Station");
        pickAddress(screen, R.id.edit_to_address, "engby", "Engby Mark");
        Calendar to = Calendar.getInstance();
        to.add(Calendar.DAY_OF_YEAR, 59);
        screen.findViewById(R.id.edit_to_date).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("DateOfDepartureDatePicker")).getDialog();
        dialog.updateDate(to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** A 30-day adult season card from Centrum to Østerstrand, with a student card's last four digits as its id. */
    private void buySeasonCard(String pin, boolean toFavourites) throws Exception {
        SeasonTicketBasketCreateModel order = new SeasonTicketBasketCreateModel();
        order.seasonTicketTypeId = 1;
        order.numberOfAdults = 1;
        order.startZone = "4301";
        order.startAddress = "Centrum Station";
        order.endZone = "4305";
        order.endAddress = "Østerstrand";
        order.validFrom = TicketHelper.prepareDateForServer(new Date());
        order.validTo = TicketHelper.prepareDateForServer(new Date(System.currentTimeMillis() + 29 * 86400000L));
        order.deviceId = MBApp.getDeviceIdController(app).getPlain();
        order.customerIdentification = new CustomerIdModel();
        order.customerIdentification.idTypeId = 2;
        order.customerIdentification.idData = pin;
        OrderConfirmModel confirm = new OrderConfirmModel();
        confirm.orderId = NetworkClient.get(app).getGarlarexAPI().orderSeasonTicket(order).execute().body().orderId;
        confirm.addToFavorites = toFavourites;
        assertTrue(NetworkClient.get(app).getGarlarexAPI().confirmPurchaseMobilePay(confirm).execute().isSuccess());
    }

    private List<SeasonTicketModel> seasonTickets() throws Exception {
        return NetworkClient.get(app).getGarlarexAPI().getTicketsInventory(MBApp.getDeviceIdController(app).getPlain()).execute().body().seasonTickets;
    }

    /** The next activity of that class the main screen starts. */
    private Intent awaitStarted(final Class<?> type) throws Exception {
        final Intent[] started = new Intent[1];
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
                if (next != null && next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(type.getName())) {
                    started[0] = next.intent;
                }
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** Types part of an address, waits for the server's suggestions and picks one. */
    private static void pickAddress(View screen, int fieldId, String typed, final String pick) throws Exception {
        final LocationCompleteTextView field = (LocationCompleteTextView) screen.findViewById(fieldId);
        field.setText(typed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return field.getAdapter().getCount() > 0 && pick.equals(field.getAdapter().getItem(0));
            }
        });
        field.setText(pick);
        assertNotNull(field.getZone());
    }

    /** Opens the dropdown's list and taps the item at the position. */
    private static void chooseFromDropdown(View dropdown, int position) {
        dropdown.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

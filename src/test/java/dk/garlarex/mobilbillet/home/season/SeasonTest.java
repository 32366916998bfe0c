/*
 * Tests of buying and showing season cards. setUp logs in a new customer, waits until the app
 * holds the season id types and order info, and builds one MainActivity shared by the test.
 * fillStartScreen shows the start fragment and fills its fields, and the tests then read the
 * basket and id data from the intent it starts. A favourite is bought again, a photo is carried
 * over to the purchase, and the preview shows the id data. An id image upload refused while logged
 * out is sent once logged in again, and PinView's key handling is checked through a listener that
 * counts pin-entered reports.
 */
package dk.garlarex.mobilbillet.home.season;

import static dk.garlarex.mobilbillet.TestSupport.awaitMain;
import static dk.garlarex.mobilbillet.TestSupport.awaitStarted;
import static dk.garlarex.mobilbillet.TestSupport.buySeasonCard;
import static dk.garlarex.mobilbillet.TestSupport.chooseFromDropdown;
import static dk.garlarex.mobilbillet.TestSupport.inventory;
import static dk.garlarex.mobilbillet.TestSupport.layOutAllRows;
import static dk.garlarex.mobilbillet.TestSupport.logIn;
import static dk.garlarex.mobilbillet.TestSupport.logInNewCustomer;
import static dk.garlarex.mobilbillet.TestSupport.payByDibs;
import static dk.garlarex.mobilbillet.TestSupport.pickAddress;
import static dk.garlarex.mobilbillet.TestSupport.pickDate;
import static dk.garlarex.mobilbillet.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.MainActivity;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.TestSupport;
import dk.garlarex.mobilbillet.model.ModelsUtils;
import dk.garlarex.mobilbillet.model.SeasonCardBasketModel;
import dk.garlarex.mobilbillet.model.SeasonTicketModel;
import dk.garlarex.mobilbillet.navigation.items.BuySeasonNavigationItem;
import dk.garlarex.mobilbillet.navigation.items.FavoritesNavigationItem;
import dk.garlarex.mobilbillet.ticket.preview.SeasonTicketPreviewActivity;
import dk.garlarex.mobilbillet.utils.FileUtils;
import dk.garlarex.mobilbillet.utils.TicketHelper;
import dk.garlarex.mobilbillet.utils.ViewUtils;
import dk.garlarex.mobilbillet.views.PinView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Season cards against the ticket server stand-in, whose id types are a photo (1) and the last four
 * digits of a student card (2), bought by a logged-in customer.
 */
@RunWith(RobolectricTestRunner.class)
public class SeasonTest {

    private final MBApp app = (MBApp) RuntimeEnvironment.getApplication();
    private MainActivity main;
    /**
     * Kept so a test can log the same customer in again by phone.
     */
    private TestSupport buyer;

    @Before
    public void setUp() throws Exception {
        buyer = logInNewCustomer(null);
        // The start screen offers its dropdowns from these two lists, so the tests must not begin
        // before both have loaded.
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
        // Id type 2 with four digits, bought as a favourite.
        buySeasonCard(2, "1234", true);
        new FavoritesNavigationItem().goToScreen(main, main);
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.list_zonetickets);
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two rows: the section header and the season card.
                return list.getAdapter() != null && list.getAdapter().getItemCount() == 2;
            }
        });
        layOutAllRows(list);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent again = awaitStarted(main, BuySeasonCardActivity.class).intent;

        // Built by hand from the captured intent, since Robolectric only records the start.
        BuySeasonCardActivity buy = Robolectric.buildActivity(BuySeasonCardActivity.class, again).setup().get();
        assertEquals("Periodekort", text(buy, R.id.label_value_type));
        assertEquals(View.GONE, buy.findViewById(R.id.check_add_to_favorites).getVisibility());
        payByDibs(buy, "4713", null);
        assertEquals(Activity.RESULT_OK, shadowOf(buy).getResultCode());
        // The purchase returns OK with no result intent.
        assertEquals(null, shadowOf(buy).getResultIntent());
        List<SeasonTicketModel> tickets = inventory().seasonTickets;
        assertEquals(2, tickets.size());
        // Both tickets carry the same identification, so buying again copies the id type and data
        // of the first card.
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
            // Boxes 0 to 3 get 5, 6, 7 and 8, giving the pin "5678".
            pin.setPinText(i, String.valueOf(i + 5));
        }
        assertTrue(screen.findViewById(R.id.btn_action_continue).isEnabled());
        screen.findViewById(R.id.btn_action_continue).performClick();

        Intent opened = awaitStarted(main, BuySeasonCardActivity.class).intent;
        // The basket travels as a serialized string under this key and is read back with the app's
        // own deserializer.
        SeasonCardBasketModel basket = ModelsUtils.deserialize(opened.getStringExtra("SEASON_CARD_BASKET_MODEL_KEY"), SeasonCardBasketModel.class);
        assertEquals("Ungdomskort", basket.ticketType);
        assertEquals(1, basket.numberOfChildrens);
        assertEquals("Centrum Station", basket.startAddress);
        assertEquals("Engby Mark", basket.endAddress);
        // The end date was set 59 days after today; counting today too gives 60 valid days.
        assertEquals(60, basket.validDays);
        assertEquals("5678", basket.customerIdentification);
        // The id data also travels as an extra of its own.
        assertEquals("5678", opened.getStringExtra("ID_DATA_KEY"));
    }

    @Test
    public void aPhotoSeasonCardOpensThePurchaseWithItsPicture() throws Exception {
        BuySeasonCardStartFragment start = new BuySeasonCardStartFragment();
        View screen = fillStartScreen(start);
        // A square photo from the gallery (request 7 of ImagePickerDelegate)
        File photo = new File(app.getCacheDir(), "id.png");
        try (OutputStream out = new FileOutputStream(photo)) {
            // A 300 by 300 bitmap written as PNG gives Glide a real file to decode.
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Called directly with a file Uri, as the gallery's answer would arrive.
        start.onActivityResult(7, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        final ImageView image = (ImageView) screen.findViewById(R.id.image_id);
        // The image is loaded asynchronously, so the test polls until Glide's drawable is set.
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image.getDrawable() instanceof GlideDrawable;
            }
        });
        screen.findViewById(R.id.btn_action_continue).performClick();

        // The purchase screen must show the same picture, visible, once its load completes.
        final ImageView shown = (ImageView) Robolectric.buildActivity(BuySeasonCardActivity.class, awaitStarted(main, BuySeasonCardActivity.class).intent).setup().get().findViewById(R.id.image_id);
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown.getVisibility() == View.VISIBLE && shown.getDrawable() instanceof GlideDrawable;
            }
        });
    }

    @Test
    public void aSeasonTicketsPreviewShowsItsPin() throws Exception {
        // Id type 2, not kept as a favourite; its single ticket is the one the preview shows.
        buySeasonCard(2, "4321", false);
        SeasonTicketPreviewActivity preview = Robolectric.buildActivity(SeasonTicketPreviewActivity.class,
                SeasonTicketPreviewActivity.createIntent(inventory().seasonTickets.get(0))).setup().get();
        assertEquals("4321", text(preview, R.id.season_ticket_id_itself));
        // The confirm line only has to contain the id type's name in capitals.
        assertTrue(text(preview, R.id.season_ticket_id_confirm).contains("STUDIEKORT"));
        assertEquals("Anna", text(preview, R.id.buyer_name));
    }

    @Test
    public void anIdImageTheServerRefusedIsSentAgainLater() throws Exception {
        // For the photo type the id data is the image's path, which the upload calls below use
        // too.
        buySeasonCard(1, "/id.jpg", false);
        final SeasonTicketModel ticket = inventory().seasonTickets.get(0);
        // Puts a three-byte file under files/temp with the name the id data gives, the same file
        // fileExistsInTemp checks for at the end.
        File temp = new File(app.getFilesDir(), "temp");
        temp.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(temp, "id.jpg"))) {
            out.write(new byte[]{1, 2, 3});
        }
        // Logged out, the server answers 401.
        MBApp.getAccountManager(app).logoutImmediate();
        TicketHelper.sendImageToServerIfNeeded(app, "/id.jpg", ticket.controlCode, ticket.deviceId);
        // After the refused upload the control code is not recorded as sent, so a later call tries
        // again.
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !MBApp.getImageSendValidator(app).isControlCodeSent(ticket.controlCode, "/id.jpg");
            }
        });

        // Logs the same customer in again.
        assertTrue(logIn(buyer.phone, "hemmelig").get());
        TicketHelper.sendImageToServerIfNeeded(app, "/id.jpg", ticket.controlCode, ticket.deviceId);
        // The upload succeeded once the temp file is gone.
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !FileUtils.fileExistsInTemp(app, "/id.jpg");
            }
        });
    }

    /** The start screen, as BuySeasonNavigationItem opens it when SEASON_CARD_ENABLED is set, filled in for 60 days of the second type, one child, Centrum to Engby. */
    private View fillStartScreen(BuySeasonCardStartFragment start) throws Exception {
        // The fragment is shown first, then the navigation state is set as the menu would set it.
        ViewUtils.showFragment(main.getSupportFragmentManager(), start);
        main.onNavigationItemChanged(new BuySeasonNavigationItem());
        // Commits the pending fragment transaction so the screen's views exist.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = main.findViewById(R.id.season_ticket_scroll);
        assertEquals(View.VISIBLE, screen.getVisibility());

        // The second checkbox with the first ticket type, from Centrum to Engby, ends 59 days
        // ahead; the tests expect one child, 60 valid days and those addresses.
        screen.findViewById(R.id.second_checkbox).performClick();
        chooseFromDropdown(screen.findViewById(R.id.dropdown_ticket_type), 1);
        pickAddress(screen, R.id.edit_from_address, "centrum", "Centrum Station");
        pickAddress(screen, R.id.edit_to_address, "engby", "Engby Mark");
        Calendar to = Calendar.getInstance();
        to.add(Calendar.DAY_OF_YEAR, 59);
        pickDate(main, R.id.edit_to_date, "DateOfDepartureDatePicker", to);
        return screen;
    }

    @Test
    public void aServerWithOneIdTypeStillOffersTheStartScreen() throws Exception {
        // Removing the first id type leaves only the student card, which the dropdown must then
        // show preselected.
        app.getSeasonIdTypesModelList().remove(0);
        View screen = fillStartScreen(new BuySeasonCardStartFragment());
        assertEquals("Studiekort", text(screen, R.id.dropdown_ticket_id));
    }

    @Test
    public void aDigitKeyInTheLastPinBoxReportsThePinEnteredOnce() {
        // A one-element array lets the anonymous listener count calls the test can read.
        int[] entered = new int[1];
        EditText last = (EditText) inflatedPinView(entered).findViewById(R.id.pin_number_4);
        // A digit typed into the fourth and last box completes the pin.
        last.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
        assertEquals("7", last.getText().toString());
        // One key makes exactly one pin-entered report.
        assertEquals(1, entered[0]);
    }

    @Test
    public void theBackKeyInAPinBoxWritesNothingAndIsLeftToTheScreen() {
        EditText box = (EditText) inflatedPinView(new int[1]).findViewById(R.id.pin_number_2);
        // False means the box did not handle the back key, leaving it to the activity.
        assertFalse(box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("", box.getText().toString());
    }

    @Test
    public void aPinViewMadeInCodeGivesItsPin() {
        // Built in code without a layout; setting the four boxes must still yield a valid pin.
        PinView pin = new PinView(main);
        pin.setPinListener(countingListener(new int[1]));
        for (int i = 0; i < 4; i++) {
            pin.setPinText(i, String.valueOf(i + 1));
        }
        assertTrue(pin.isValid());
        assertEquals("1234", pin.getPin());
    }

    /** The pin view of the start screen's layout, counting in entered[0] how often it reports the pin entered. */
    private PinView inflatedPinView(int[] entered) {
        // Inflated without a parent; only the pin view of the start screen's layout is kept.
        PinView pin = (PinView) LayoutInflater.from(main).inflate(R.layout.fragment_buy_season_card, null).findViewById(R.id.pin_view);
        pin.setPinListener(countingListener(entered));
        return pin;
    }

    private static PinView.PinListener countingListener(final int[] entered) {
        // onPinChanged is ignored; only pin-entered reports are counted.
        return new PinView.PinListener() {
            @Override
            public void onPinChanged() {
            }

            @Override
            public void onPinEntered() {
                entered[0]++;
            }
        };
    }
}

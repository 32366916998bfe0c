/*
 * Tests buying event (fixed-price) tickets at three levels: the product list adapter alone, on
 * products built locally; the preview's barcodes, for tickets bought straight through the API; and
 * full purchases from the side menu. openProduct and payAndConfirm chain the menu, the product
 * row, BuyEventTicketActivity and the DIBS payment, then inventory() shows what the server stored.
 * The barcode check renders the preview with native graphics and reads the drawn bitmap back with
 * ZXing's Code 128 reader. Date and time checks compare values through ValidityHelper's
 * formatting, so only the shown minute counts.
 */
package dk.garlarex.mobilbillet.home.event;

import static dk.garlarex.mobilbillet.TestSupport.api;
import static dk.garlarex.mobilbillet.TestSupport.awaitMain;
import static dk.garlarex.mobilbillet.TestSupport.chooseFromDropdown;
import static dk.garlarex.mobilbillet.TestSupport.deviceId;
import static dk.garlarex.mobilbillet.TestSupport.findText;
import static dk.garlarex.mobilbillet.TestSupport.inventory;
import static dk.garlarex.mobilbillet.TestSupport.logInNewCustomer;
import static dk.garlarex.mobilbillet.TestSupport.openMenuItem;
import static dk.garlarex.mobilbillet.TestSupport.openPicker;
import static dk.garlarex.mobilbillet.TestSupport.payByDibs;
import static dk.garlarex.mobilbillet.TestSupport.pickDate;
import static dk.garlarex.mobilbillet.TestSupport.pickTime;
import static dk.garlarex.mobilbillet.TestSupport.snackbarText;
import static dk.garlarex.mobilbillet.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;

import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.MainActivity;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.home.event.barcode.BarcodeFragment;
import dk.garlarex.mobilbillet.model.DibsOrderConfirmModel;
import dk.garlarex.mobilbillet.model.FixedPriceProductModel;
import dk.garlarex.mobilbillet.model.FixedPriceTicketBasketCreateModel;
import dk.garlarex.mobilbillet.model.FixedPriceTicketBasketModel;
import dk.garlarex.mobilbillet.model.FixedPriceTicketModel;
import dk.garlarex.mobilbillet.ticket.preview.EventTicketPreviewActivity;
import dk.garlarex.mobilbillet.utils.TicketHelper;
import dk.garlarex.mobilbillet.utils.ValidityHelper;
import dk.garlarex.mobilbillet.utils.date.DateTimeUtils;
import dk.garlarex.mobilbillet.views.MBNumberPicker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Buying an event (fixed-price) ticket: the product list, the purchase, the barcodes.
 */
@RunWith(RobolectricTestRunner.class)
public class EventTicketsTest {

    @Test
    public void productsPastTheirEndAreShownAsNotForSale() {
        // Both products became valid a day ago. The first ends in one hour (3,600,000 ms) and the
        // second ended one hour ago.
        FixedPriceProductModel onSale = product("Koncertbillet", 3600000);
        FixedPriceProductModel ended = product("Døgnbillet", -3600000);
        EventTicketsAdapter adapter = new EventTicketsAdapter(new ArrayList<>(Arrays.asList(onSale, ended)));
        final List<FixedPriceProductModel> clicked = new ArrayList<>();
        adapter.setOnProductClickListener(new EventTicketsAdapter.OnProductClickListener() {
            @Override
            public void onProductClick(FixedPriceProductModel product) {
                clicked.add(product);
            }
        });
        // An activity only gives the inflated rows a themed context, and it carries the app theme
        // so theme attributes resolve.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        controller.get().setTheme(R.style.AppTheme);
        FrameLayout parent = new FrameLayout(controller.get());

        // Positions 1 and 2 hold the two products in list order, so position 0 is not one of them.
        View forSale = bind(adapter, parent, 1), notForSale = bind(adapter, parent, 2);
        assertEquals(View.VISIBLE, forSale.findViewById(R.id.btn_action_item).getVisibility());
        assertEquals(View.GONE, forSale.findViewById(R.id.btn_inactive_ticket).getVisibility());
        assertEquals(View.GONE, notForSale.findViewById(R.id.btn_action_item).getVisibility());
        assertEquals(View.VISIBLE, notForSale.findViewById(R.id.btn_inactive_ticket).getVisibility());
        // Clicking the ended product must not reach the listener. Only the product on sale is
        // reported, as that same instance.
        forSale.performClick();
        notForSale.performClick();
        assertEquals(1, clicked.size());
        assertSame(onSale, clicked.get(0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void thePreviewShowsBarcodesDrawnFromTheTicketsOwnCode() throws Exception {
        // The customer is logged in with a null payment type, and the ticket is then bought
        // directly through the API without the screens.
        logInNewCustomer(null);
        FixedPriceTicketBasketCreateModel order = new FixedPriceTicketBasketCreateModel();
        order.productId = 2;
        // Two adults should give two barcodes, one per passenger, as the three-passenger ticket
        // below also shows.
        order.numberOfAdults = 2;
        order.deviceId = deviceId();
        FixedPriceTicketBasketModel basket = api().orderFixedPrice(order).execute().body();
        DibsOrderConfirmModel confirm = new DibsOrderConfirmModel();
        confirm.orderId = basket.orderId;
        // The order is confirmed as if the DIBS payment had given transaction 4711, and the
        // confirmation must succeed.
        confirm.transactionId = 4711;
        assertTrue(api().confirmPurchaseDibs(confirm).execute().isSuccess());
        FixedPriceTicketModel ticket = api().getTicketsInventory(order.deviceId).execute().body().fixedPriceTickets.get(0);
        assertEquals(2, ticket.barcodes.size());

        final EventTicketPreviewActivity preview = Robolectric.buildActivity(EventTicketPreviewActivity.class,
                EventTicketPreviewActivity.createIntent(ticket)).setup().get();
        // The tap on the root starts showing the barcodes. One second of looper time then runs any
        // work posted with a delay.
        preview.findViewById(R.id.activity_root).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A one-element array lets the callback hand out the found view, since it can only read
        // final locals.
        final ImageView[] image = new ImageView[1];
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment fragment : preview.getSupportFragmentManager().getFragments()) {
                    // A barcode page counts as ready only when its image has a drawable, so pages
                    // still rendering are passed over.
                    if (fragment instanceof BarcodeFragment && ((ImageView) fragment.getView().findViewById(R.id.barcode)).getDrawable() != null) {
                        image[0] = (ImageView) fragment.getView().findViewById(R.id.barcode);
                        return true;
                    }
                }
                return false;
            }
        });
        // The number label sits next to the image, so it is looked up in the image's parent.
        View page = (View) image[0].getParent();
        String shown = ((TextView) page.findViewById(R.id.barcode_number)).getText().toString();
        // The shown number must be one of the ticket's barcodes and begin with its control code,
        // and the drawn bars must decode back to it.
        assertTrue(ticket.barcodes.contains(shown));
        assertTrue(shown.startsWith(String.valueOf(ticket.controlCode)));
        assertEquals(shown, decode(((BitmapDrawable) image[0].getDrawable()).getBitmap()));
    }

    @Test
    public void twoProductsBoughtFromTheMenuEndAsEventTicketsListedInMyTickets() throws Exception {
        // A Danish phone: Joda's default zone is the one MBApp sets for Java (here it is the JVM's).
        DateTimeZone jodaZone = DateTimeZone.getDefault();
        // Joda's default zone is global for the JVM, so it is restored in finally even when the
        // purchase fails, keeping it from leaking into later tests.
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(MBApp.defaultTimeZone));
        try {
            buyTwoProducts();
        } finally {
            DateTimeZone.setDefault(jodaZone);
        }
    }

    /**
     * Buys two products one after the other through the screens, then checks both the server's
     * tickets and My tickets.
     */
    private void buyTwoProducts() throws Exception {
        logInNewCustomer(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The concert ticket on the last minute its window allows: the pickers keep to it.
        BuyEventTicketActivity buy = openProduct(main, "Koncertbillet");
        // The product as the purchase screen holds it, whose validity window limits the pickers.
        FixedPriceProductModel concert = buy.getProduct();
        // One minute (60,000 ms) before the product's end is the latest start the ticket may have.
        Date lastMinute = new Date(TicketHelper.convertDateFromServer(concert.validTo).getTime() - 60000);
        DatePickerDialog datePicker = (DatePickerDialog) openPicker(buy, R.id.edit_departure_date, "DateOfDepartureDatePicker");
        // The date picker's maximum is on the same day as that last minute. Comparing formatted
        // dates ignores the time of day.
        assertEquals(ValidityHelper.formatDate(lastMinute), ValidityHelper.formatDate(new Date(datePicker.getDatePicker().getMaxDate())));
        assertTrue(datePicker.getDatePicker().getMinDate() >= TicketHelper.convertDateFromServer(concert.validFrom).getTime());
        // A date five days past the end and 23:59 are chosen on purpose. Both fields must come
        // back clamped to the last minute's date and time.
        Calendar later = Calendar.getInstance();
        later.setTime(lastMinute);
        later.add(Calendar.DAY_OF_MONTH, 5);
        datePicker.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pickTime(buy, R.id.edit_departure_time, "TimeOfDepartureDatePicker", 23, 59);
        assertEquals(ValidityHelper.formatDate(lastMinute), text(buy, R.id.edit_departure_date));
        assertEquals(ValidityHelper.formatTime(lastMinute), text(buy, R.id.edit_departure_time));
        payAndConfirm(main, buy);

        // The day ticket tomorrow at 10.30 for a group of two adults and a child.
        buy = openProduct(main, "Døgnbillet");
        // Ticket type position 3 shows the passenger pickers, where two adults and one child are
        // set.
        chooseFromDropdown(buy.findViewById(R.id.ticket_type_dropdown), 3);
        assertEquals(View.VISIBLE, buy.findViewById(R.id.number_of_passengers_pickers).getVisibility());
        ((MBNumberPicker) buy.findViewById(R.id.pick_adults_count)).setValue(2);
        ((MBNumberPicker) buy.findViewById(R.id.pick_children_count)).setValue(1);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(buy, R.id.edit_departure_date, "DateOfDepartureDatePicker", tomorrow);
        pickTime(buy, R.id.edit_departure_time, "TimeOfDepartureDatePicker", 10, 30);
        payAndConfirm(main, buy);

        // On the server: the two event tickets, each for its own passengers and time.
        List<FixedPriceTicketModel> tickets = inventory().fixedPriceTickets;
        assertEquals(2, tickets.size());
        FixedPriceTicketModel day = tickets.get(0), concertTicket = tickets.get(1);
        assertEquals("Døgnbillet", day.name);
        assertEquals(2, day.numberOfAdults);
        assertEquals(1, day.numberOfChildren);
        // Three barcodes, one for each of the three passengers.
        assertEquals(3, day.barcodes.size());
        // formatTime must give "10.30" for 10:30, for the start read back from the server to
        // match.
        assertEquals(ValidityHelper.formatDate(tomorrow.getTime()) + " 10.30",
                ValidityHelper.formatDate(TicketHelper.convertDateFromServer(day.validFrom)) + " " + ValidityHelper.formatTime(TicketHelper.convertDateFromServer(day.validFrom)));
        assertEquals("Koncertbillet", concertTicket.name);
        assertEquals(1, concertTicket.numberOfAdults);
        // The concert ticket starts at the clamped minute and ends exactly at the product's end,
        // unchanged.
        assertEquals(ValidityHelper.formatTime(lastMinute), ValidityHelper.formatTime(TicketHelper.convertDateFromServer(concertTicket.validFrom)));
        assertEquals(concert.validTo, concertTicket.validTo);

        // Back in the app, My tickets lists them.
        final MainActivity shown = main;
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(shown.findViewById(R.id.fragment_container), "Døgnbillet") != null
                        && findText(shown.findViewById(R.id.fragment_container), "Koncertbillet") != null;
            }
        });
    }

    /** Menu, Buy event ticket, then a tap on the product: the purchase screen it opens. */
    private static BuyEventTicketActivity openProduct(final MainActivity main, final String name) throws Exception {
        // Waits until the product list shows the name, because the list loads its products after
        // the menu opens.
        openMenuItem(main, R.string.nav_buy_event);
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(main.findViewById(R.id.list_zonetickets), name) != null;
            }
        });
        // The click goes to the row, since the adapter's listener is fired from the row view, as
        // the adapter test's click on itemView shows.
        rowOf(findText(main.findViewById(R.id.list_zonetickets), name)).performClick();
        // Takes the recorded start of the purchase screen and builds that activity here, since
        // Robolectric does not run it.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(BuyEventTicketActivity.class, intent).setup().get();
    }

    /** Continue, accept the terms, pay in the DIBS window (the test lets it pay), then the result goes back to the app. */
    private static void payAndConfirm(MainActivity main, final BuyEventTicketActivity buy) throws Exception {
        // Continue moves to the accept step. Its check box appears only once the basket exists,
        // which the wait relies on.
        buy.findViewById(R.id.btn_action_continue).performClick();
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return buy.findViewById(R.id.check_accept) != null;
            }
        });
        // Pays with card number "4711", with main receiving the result that brings it back to My
        // tickets.
        payByDibs(buy, "4711", main);
    }

    /** The list row that holds the view. */
    private static View rowOf(View view) {
        // Walks up until the parent is the list itself, so the view must sit inside a RecyclerView
        // row.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Reads the turned Code 128 bitmap across its bars; transparent gaps count as white. */
    private static String decode(Bitmap bitmap) throws Exception {
        // Width and height are swapped to read the bitmap transposed. A bitmap 100 wide and 400
        // tall becomes a source 400 wide and 100 tall, and bitmap column x becomes row x.
        int width = bitmap.getHeight(), height = bitmap.getWidth();
        int[] pixels = new int[width * height];
        for (int x = 0; x < height; x++) {
            for (int y = 0; y < width; y++) {
                // Fully transparent pixels would read by their RGB, which for transparent black is
                // dark like a bar, so they are turned white.
                pixels[x * width + y] = Color.alpha(bitmap.getPixel(x, y)) == 0 ? Color.WHITE : bitmap.getPixel(x, y);
            }
        }
        // HybridBinarizer reduces the pixels to black and white for the Code 128 reader, which
        // throws if it finds no code.
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        return new Code128Reader().decode(binary).getText();
    }

    /**
     * Creates and binds a row the way RecyclerView would, but without a layout pass, using the
     * view type of that position.
     */
    private static View bind(EventTicketsAdapter adapter, FrameLayout parent, int position) {
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    /**
     * The product became valid a day ago (86,400,000 ms) and ends endsIn ms from now; a negative
     * value means it has already ended.
     */
    private static FixedPriceProductModel product(String name, long endsIn) {
        FixedPriceProductModel product = new FixedPriceProductModel();
        product.name = name;
        product.intColor = 0x993399;
        product.validFrom = DateTimeUtils.format(new Date(System.currentTimeMillis() - 86400000));
        product.validTo = DateTimeUtils.format(new Date(System.currentTimeMillis() + endsIn));
        return product;
    }

    @Test
    public void backOnTheStartScreenARefusedBasketIsShownThere() throws Exception {
        logInNewCustomer(null);
        // The purchase screen starts from a fresh MainActivity, with no earlier purchases on it.
        final BuyEventTicketActivity buy = openProduct(Robolectric.buildActivity(MainActivity.class).setup().get(), "Koncertbillet");
        buy.findViewById(R.id.btn_action_continue).performClick();
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return buy.findViewById(R.id.check_accept) != null;
            }
        });
        // Back returns from the accept step to the start screen of the purchase.
        buy.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // Meanwhile taken off sale: the server refuses the next basket
        buy.getProduct().id = 0;
        // The second Continue asks for a basket for product id 0, which the server refuses. The
        // refusal must show its snackbar on this screen.
        buy.findViewById(R.id.btn_action_continue).performClick();
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return snackbarText(buy) != null;
            }
        });
        // After the refusal, Continue is enabled again and the progress bar is hidden, so the user
        // can retry.
        assertTrue(buy.findViewById(R.id.btn_action_continue).isEnabled());
        assertEquals(View.GONE, buy.findViewById(R.id.progress_bar).getVisibility());
    }
}

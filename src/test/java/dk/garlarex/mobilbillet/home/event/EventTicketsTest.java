package dk.garlarex.mobilbillet.home.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.home.event.barcode.BarcodeFragment;
import dk.garlarex.mobilbillet.model.DibsOrderConfirmModel;
import dk.garlarex.mobilbillet.model.FixedPriceProductModel;
import dk.garlarex.mobilbillet.model.FixedPriceTicketBasketCreateModel;
import dk.garlarex.mobilbillet.model.FixedPriceTicketBasketModel;
import dk.garlarex.mobilbillet.model.FixedPriceTicketModel;
import dk.garlarex.mobilbillet.remote.CreateCustomerRequest;
import dk.garlarex.mobilbillet.remote.DeviceIdController;
import dk.garlarex.mobilbillet.remote.GarlarexAPI;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.mobilbillet.ticket.preview.EventTicketPreviewActivity;
import dk.garlarex.mobilbillet.utils.ResultCallback;
import dk.garlarex.mobilbillet.account.AccountManager;
import dk.garlarex.mobilbillet.utils.date.DateTimeUtils;
import dk.garlarex.ticketserver.TicketServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Buying an event (fixed-price) ticket: the product list, the purchase, the barcodes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "rx.internal.util", shadows = ShadowPlatformDependent.class)
public class EventTicketsTest {

    @Test
    public void productsPastTheirEndAreShownAsNotForSale() {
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
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        controller.get().setTheme(R.style.AppTheme);
        FrameLayout parent = new FrameLayout(controller.get());

        View forSale = bind(adapter, parent, 1), notForSale = bind(adapter, parent, 2);
        assertEquals(View.VISIBLE, forSale.findViewById(R.id.btn_action_item).getVisibility());
        assertEquals(View.GONE, forSale.findViewById(R.id.btn_inactive_ticket).getVisibility());
        assertEquals(View.GONE, notForSale.findViewById(R.id.btn_action_item).getVisibility());
        assertEquals(View.VISIBLE, notForSale.findViewById(R.id.btn_inactive_ticket).getVisibility());
        forSale.performClick();
        notForSale.performClick();
        assertEquals(1, clicked.size());
        assertSame(onSale, clicked.get(0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void thePreviewShowsBarcodesDrawnFromTheTicketsOwnCode() throws Exception {
        MBApp app = (MBApp) RuntimeEnvironment.getApplication();
        logIn(app);
        GarlarexAPI api = NetworkClient.get(app).getGarlarexAPI();
        FixedPriceTicketBasketCreateModel order = new FixedPriceTicketBasketCreateModel();
        order.productId = 2;
        order.numberOfAdults = 2;
        order.deviceId = new DeviceIdController(app).getPlain();
        FixedPriceTicketBasketModel basket = api.orderFixedPrice(order).execute().body();
        DibsOrderConfirmModel confirm = new DibsOrderConfirmModel();
        confirm.orderId = basket.orderId;
        confirm.transactionId = 4711;
        assertTrue(api.confirmPurchaseDibs(confirm).execute().isSuccess());
        FixedPriceTicketModel ticket = api.getTicketsInventory(order.deviceId).execute().body().fixedPriceTickets.get(0);
        assertEquals(2, ticket.barcodes.size());

        final EventTicketPreviewActivity preview = Robolectric.buildActivity(EventTicketPreviewActivity.class,
                EventTicketPreviewActivity.createIntent(ticket)).setup().get();
        preview.findViewById(R.id.activity_root).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final ImageView[] image = new ImageView[1];
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment fragment : preview.getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof BarcodeFragment && ((ImageView) fragment.getView().findViewById(R.id.barcode)).getDrawable() != null) {
                        image[0] = (ImageView) fragment.getView().findViewById(R.id.barcode);
                        return true;
                    }
                }
                return false;
            }
        });
        View page = (View) image[0].getParent();
        String shown = ((TextView) page.findViewById(R.id.barcode_number)).getText().toString();
        assertTrue(ticket.barcodes.contains(shown));
        assertTrue(shown.startsWith(String.valueOf(ticket.controlCode)));
        assertEquals(shown, decode(((BitmapDrawable) image[0].getDrawable()).getBitmap()));
    }

    /** Reads the turned Code 128 bitmap across its bars; transparent gaps count as white. */
    private static String decode(Bitmap bitmap) throws Exception {
        int width = bitmap.getHeight(), height = bitmap.getWidth();
        int[] pixels = new int[width * height];
        for (int x = 0; x < height; x++) {
            for (int y = 0; y < width; y++) {
                pixels[x * width + y] = Color.alpha(bitmap.getPixel(x, y)) == 0 ? Color.WHITE : bitmap.getPixel(x, y);
            }
        }
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        return new Code128Reader().decode(binary).getText();
    }

    private static void logIn(MBApp app) throws Exception {
        String phone = String.valueOf(20000000 + System.nanoTime() % 70000000);
        CreateCustomerRequest request = new CreateCustomerRequest();
        request.name = "Anna";
        request.phoneNumber = phone;
        request.countryCode = "45";
        request.password = "hemmelig";
        TicketServer.shared();
        assertTrue(NetworkClient.get(app).getUnAuthorizedAPI().createCustomerLocal(request).execute().isSuccess());
        final AccountManager.Result[] result = new AccountManager.Result[1];
        MBApp.getAccountManager(app).login(phone, "45", "hemmelig", new ResultCallback<AccountManager.Result>() {
            @Override
            public void onResult(AccountManager.Result returnItem) {
                result[0] = returnItem;
            }
        });
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        assertTrue(result[0].get());
    }

    /** Idles the main looper until the condition holds, for at most twenty seconds. */
    private static void awaitMain(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static View bind(EventTicketsAdapter adapter, FrameLayout parent, int position) {
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    private static FixedPriceProductModel product(String name, long endsIn) {
        FixedPriceProductModel product = new FixedPriceProductModel();
        product.name = name;
        product.intColor = 0x993399;
        product.validFrom = DateTimeUtils.format(new Date(System.currentTimeMillis() - 86400000));
        product.validTo = DateTimeUtils.format(new Date(System.currentTimeMillis() + endsIn));
        return product;
    }
}

package dk.garlarex.mobilbillet.home.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.FixedPriceProductModel;
import dk.garlarex.mobilbillet.utils.date.DateTimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Buying an event (fixed-price) ticket: the product list, the purchase, the barcodes.
 */
@RunWith(RobolectricTestRunner.class)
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

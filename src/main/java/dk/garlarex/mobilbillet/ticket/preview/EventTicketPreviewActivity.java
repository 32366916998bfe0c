/*
 * Shows a fixed-price event ticket: createIntent packs the serialized ticket into an Intent,
 * initViews fills the front face from the ticket and sets up a swipeable barcode pager, and
 * onCreate then makes the root layout flip between front and back faces. Flipping is wired only
 * when the ticket has at least one barcode, both for a tap on the root and for a single tap on the
 * pager. Every flip goes through flipRoot, which consults the shared AnimationCompleteListener.
 * For a ticket whose name equals DJURS_SOMMERLAN, a flip explanation dialog is shown unless the
 * provider reports it as seen.
 */
package dk.garlarex.mobilbillet.ticket.preview;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.home.event.barcode.BarcodeFragmentPagerAdapter;
import dk.garlarex.mobilbillet.model.FixedPriceTicketModel;
import dk.garlarex.mobilbillet.model.ModelsUtils;
import dk.garlarex.mobilbillet.model.enums.PassengerTypeModel;
import dk.garlarex.mobilbillet.ticket.preview.explanation.DefaultExplanationStateProvider;
import dk.garlarex.mobilbillet.ticket.preview.explanation.ExplanationStateProvider;
import dk.garlarex.mobilbillet.ticket.preview.explanation.FlipExplanationDialog;
import dk.garlarex.mobilbillet.utils.AnimationCompleteListener;
import dk.garlarex.mobilbillet.utils.ColorUtil;
import dk.garlarex.mobilbillet.utils.TicketHelper;
import dk.garlarex.mobilbillet.utils.pager.PageIndicator;

import java.util.List;

public class EventTicketPreviewActivity extends AbstractTicketPreviewActivity<FixedPriceTicketModel> {
	private static final String DJURS_SOMMERLAN = "Djurs Sommerland";
	/**
	 * Created in onCreate and shared by every flip; flipRoot starts a flip only when this listener
	 * allows one, and passes it on to flipLayout.
	 */
	private AnimationCompleteListener animationCompleteListener;

	/**
	 * The ticket travels serialized under the key EXTRA_TICKET_SERIALIZED, and the Intent is built
	 * on the application context from MBApp.get().
	 */
	public static Intent createIntent(final FixedPriceTicketModel ticket) {
		final Intent intent = new Intent(MBApp.get(), EventTicketPreviewActivity.class);
		intent.putExtra("EXTRA_TICKET_SERIALIZED", ModelsUtils.serialize(ticket));
		return intent;
	}


	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		animationCompleteListener = new AnimationCompleteListener();
		// Called after the listener is created, so any flip the new click handlers start finds
		// animationCompleteListener already set.
		initLayoutFlip();


	}

	@Override
	protected Class<FixedPriceTicketModel> getTicketClass() {
		return FixedPriceTicketModel.class;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_ticket_preview_event;
	}

	@Override
	protected void initViews() {
		final FixedPriceTicketModel ticket = getTicket();
		// Barcodes are set up first; setUpBarcodes only wires the pager and its tap handling and
		// does not touch the text views below.
		setUpBarcodes(ticket);
		final TextView ticketTitle = (TextView) findViewById(R.id.ticket_title);
		final TextView ticketText = (TextView) findViewById(R.id.ticket_text);
		final TextView ticketType = (TextView) findViewById(R.id.ticket_type);
		final TextView adultsCount = (TextView) findViewById(R.id.text_adults_count);
		final TextView childrenCount = (TextView) findViewById(R.id.text_children_count);
		final TextView seniorsCount = (TextView) findViewById(R.id.text_seniors_count);
		final View zoneCountColor = findViewById(R.id.zone_count_color);
		final TextView controlCode = (TextView) findViewById(R.id.control_code);
		final TextView price = (TextView) findViewById(R.id.price);
		final TextView validFromDate = (TextView) findViewById(R.id.valid_from_date);
		final TextView validUntilDate = (TextView) findViewById(R.id.valid_until_date);
		final TextView buyerName = (TextView) findViewById(R.id.buyer_name);


		ticketTitle.setText(ticket.name);
		ticketText.setText(ticket.otherText);
		// The zone color strip gets the ticket's zoneColorCode, converted by ColorUtil into an
		// Android color int.
		zoneCountColor.setBackgroundColor(ColorUtil.toAndroidColorInt(ticket.zoneColorCode));
		controlCode.setText(getString(R.string.ticket_preview_controlcode, ticket.controlCode));
		price.setText(getString(R.string.ticket_preview_price, TicketHelper.formatPrice(ticket.price)));

		// Both validity bounds arrive in server format, are converted to dates by TicketHelper,
		// and are shown with date and time.
		validFromDate.setText(TicketHelper.formatDateTime(TicketHelper.convertDateFromServer(ticket.validFrom)));
		validUntilDate.setText(TicketHelper.formatDateTime(TicketHelper.convertDateFromServer(ticket.validTo)));

		buyerName.setText(ticket.purchaserName);

		ticketType.setText(TicketHelper.getTypeStringId(ticket));
		// Group tickets show one line per passenger category with a non-zero count: for example 2
		// adults, 0 children and 1 senior shows the adult and senior lines and hides the child
		// line. Every other ticket type hides all three lines.
		if (TicketHelper.getType(ticket) == PassengerTypeModel.Group) {
			adultsCount.setVisibility(ticket.numberOfAdults > 0 ? View.VISIBLE : View.GONE);
			childrenCount.setVisibility(ticket.numberOfChildren > 0 ? View.VISIBLE : View.GONE);
			seniorsCount.setVisibility(ticket.numberOfSeniors > 0 ? View.VISIBLE : View.GONE);

			// The count serves both as the plural selector and as the format argument, so 1 picks
			// the singular form and 2 the plural.
			adultsCount.setText(getResources().getQuantityString(R.plurals.ticket_preview_count_adults, ticket.numberOfAdults, ticket.numberOfAdults));
			childrenCount.setText(getResources().getQuantityString(R.plurals.ticket_preview_count_children, ticket.numberOfChildren, ticket.numberOfChildren));
			seniorsCount.setText(getResources().getQuantityString(R.plurals.ticket_preview_count_seniors, ticket.numberOfSeniors, ticket.numberOfSeniors));
		} else {
			adultsCount.setVisibility(View.GONE);
			childrenCount.setVisibility(View.GONE);
			seniorsCount.setVisibility(View.GONE);
		}

		// One listener closes the activity from the close button on either face.
		final View.OnClickListener closeClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		};
		findViewById(R.id.btn_close_front).setOnClickListener(closeClick);
		findViewById(R.id.btn_close_back).setOnClickListener(closeClick);

	}

	@Override
	protected int[] getTravelIconResources() {
		return new int[]{
				R.drawable.ic_bus,
		};
	}

	/**
	 * Binds ticket.barcodes to the pager through BarcodeFragmentPagerAdapter, links the page
	 * indicator, and routes pager touches through a gesture detector so that a single tap can flip
	 * the ticket.
	 */
	private void setUpBarcodes(final FixedPriceTicketModel ticket) {
		final ViewPager pager = (ViewPager) findViewById(R.id.pager_barcodes);
		final PageIndicator pageIndicator = (PageIndicator) findViewById(R.id.pager_indicator);
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final BarcodeFragmentPagerAdapter adapter = new BarcodeFragmentPagerAdapter(fragmentManager, ticket.barcodes);
		pager.setAdapter(adapter);
		pageIndicator.setViewPager(pager);

		final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent event) {
				// Without barcodes there is no back to flip to, as in initLayoutFlip
				if (ticket.barcodes != null && !ticket.barcodes.isEmpty()) {
					flipRoot();
				}
				return true;
			}
		});
		// The listener always returns false, so the pager still receives every event and swiping
		// between barcodes keeps working. performClick fires only when the detector reports a
		// handled gesture, which here is a single tap-up, since onSingleTapUp returns true.
		pager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {

				boolean onTouchEvent = gestureDetector.onTouchEvent(motionEvent);
				if (onTouchEvent) {
					view.performClick();
				}
				return false;
			}
		});
	}

	/**
	 * The hardware layer and drawing cache are set before the early return, so they apply even
	 * without barcodes. The click-to-flip listener and the explanation dialog are set up only when
	 * there is at least one barcode.
	 */
	private void initLayoutFlip() {
		final ViewGroup rootLayout = (ViewGroup) findViewById(R.id.activity_root);
		rootLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		rootLayout.setDrawingCacheEnabled(true);

		final List<String> barcodes = getTicket().barcodes;
		if (barcodes == null || barcodes.isEmpty()) {
			return;
		}

		rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				flipRoot();
			}
		});

		// The exact, case-sensitive name comparison limits the explanation dialog to tickets named
		// as in DJURS_SOMMERLAN.
		if(getTicket().name.equals(DJURS_SOMMERLAN)){
			initExplanationDialog();
		}
	}

	/**
	 * Shared flip entry for root clicks and pager taps; it does nothing while the listener
	 * disallows animation, and otherwise flips between ticket_front and ticket_back inside
	 * activity_root.
	 */
	private void flipRoot() {
		if (animationCompleteListener.isAnimationAllowed()) {
			flipLayout(findViewById(R.id.activity_root),
					findViewById(R.id.ticket_front),
					findViewById(R.id.ticket_back),
					animationCompleteListener);
		}
	}

	/**
	 * Shows FlipExplanationDialog only while DefaultExplanationStateProvider reports it as not
	 * seen; this method itself does not mark it seen.
	 */
	private void initExplanationDialog() {
		final ExplanationStateProvider explanationStateProvider = new DefaultExplanationStateProvider(this);
		if (!explanationStateProvider.isSeen()) {
			FlipExplanationDialog.newInstance().show(getSupportFragmentManager());
		}
	}
}

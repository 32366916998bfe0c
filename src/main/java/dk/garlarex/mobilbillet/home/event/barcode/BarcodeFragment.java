/*
 * Shows one barcode string as a Code 128 image, with the number as text. newInstance stores the
 * string in the arguments, onCreateView inflates the layout through BaseFragment, and setUpView
 * waits for the first layout pass so the root view has a size. generateBarCode then encodes on an
 * io thread, drops a null result from a failed encoding, and rotates the bitmap by -90 degrees. It
 * sets the image on the main thread and hides the progress bar there. The bitmap's sides are a
 * quarter of the root view's sides, swapped to match the rotation.
 */
package dk.garlarex.mobilbillet.home.event.barcode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import dk.garlarex.mobilbillet.BaseFragment;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.utils.AppLog;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class BarcodeFragment extends BaseFragment {
	private static final String TAG = "BarcodeFragment";

	/**
	 * Argument key under which newInstance stores the barcode string for setUpView.
	 */
	private static final String EXTRA_BARCODE = "extra.barcode";

	/**
	 * Kept so extractBitmap can read the measured root size from the worker thread.
	 */
	private View rootView;
	private ImageView barcodeImage;
	private ProgressBar progressBar;

	public static Fragment newInstance(String barcode) {
		BarcodeFragment fragment = new BarcodeFragment();

		Bundle b = new Bundle();
		b.putString(EXTRA_BARCODE, barcode);
		fragment.setArguments(b);

		return fragment;
	}

	@NonNull
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		setUpView(rootView);
		return rootView;
	}

	@Override
	protected int layoutRes() {
		return R.layout.pageritem_barcode;
	}

	private void setUpView(@NonNull View rootView) {

		Bundle arguments = getArguments();
		// Without arguments no view is looked up and no barcode is generated.
		if (arguments == null) return;

		final String barcode = arguments.getString(EXTRA_BARCODE);

		progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
		progressBar.setVisibility(View.VISIBLE);

        barcodeImage = (ImageView) rootView.findViewById(R.id.barcode);
		// Generate once the layout is done, since the barcode size depends on the view size
		barcodeImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (!TextUtils.isEmpty(barcode)) generateBarCode(barcode);
				// Removed after the first call, so the barcode is generated once instead of on
				// every later layout pass.
				barcodeImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});

		TextView barcodeText = (TextView) rootView.findViewById(R.id.barcode_number);

		// An empty or null string leaves both the number text and the image unset.
		if (!TextUtils.isEmpty(barcode)) {
			barcodeText.setText(barcode);
		}
	}

	public void generateBarCode(@NonNull final String data) {

		// Emits a single value and never completes. Encoding, pixel copying and rotation run on an
		// io thread, and only the view updates run on the main thread. A null bitmap from a failed
		// encoding is dropped by the filter, so no image is set for it.
		Observable.create(new Observable.OnSubscribe<Bitmap>() {
			@Override
			public void call(Subscriber<? super Bitmap> subscriber) {
				Bitmap bitmap = extractBitmap(data);
				subscriber.onNext(bitmap);
			}
		})
				.filter(new Func1<Bitmap, Boolean>() {
					@Override
					public Boolean call(Bitmap bitmap) {
						return bitmap != null;
					}
				})
				.map(new Func1<Bitmap, Bitmap>() {
					@Override
					public Bitmap call(Bitmap bitmap) {
						return rotateBitmap(bitmap);
					}
				})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<Bitmap>() {
							   @Override
							   public void call(@NonNull Bitmap bitmap) {
								   barcodeImage.setImageBitmap(bitmap);
								   progressBar.setVisibility(View.GONE);
							   }
						   }
						, new Action1<Throwable>() {
							@Override
							public void call(Throwable throwable) {
								// Reached for errors thrown in the chain; a WriterException is
								// already caught inside extractBitmap and never gets here.
								AppLog.error(TAG, "Could not generate barcode", throwable);
								progressBar.setVisibility(View.GONE);
							}
						});
	}

	private Bitmap rotateBitmap(@NonNull Bitmap bitmap) {
		Matrix mtx = new Matrix();
		// Android rotates clockwise for positive degrees, so -90 turns the bitmap a quarter turn
		// counterclockwise and swaps its width and height.
		mtx.postRotate(-90);
		// The true flag asks for filtering while the pixels are transformed.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
	}

	private Bitmap extractBitmap(@NonNull String data) {

		Bitmap bitmap = null;

		// Width and height are swapped because the bitmap is rotated afterwards
		int widthBarcode = rootView.getHeight() / 4;
		// For a root view 1080 wide and 1920 tall, the bitmap is 480 by 270 before rotation and
		// 270 wide by 480 tall afterwards.
		int heightBarcode = rootView.getWidth() / 4;
		Writer codeWriter = new Code128Writer();
		try {
			BitMatrix byteMatrix = codeWriter.encode(data, BarcodeFormat.CODE_128, widthBarcode, heightBarcode);
			// Make the bitmap that is to hold the barcode
			bitmap = Bitmap.createBitmap(widthBarcode, heightBarcode, Bitmap.Config.ARGB_8888);
			for (int i = 0; i < widthBarcode; i++) {
				for (int j = 0; j < heightBarcode; j++) {
					// Set bits become black pixels and clear bits become transparent, so whatever
					// lies behind the image shows between the bars.
					bitmap.setPixel(i, j, byteMatrix.get(i, j) ? Color.BLACK : Color.TRANSPARENT);
				}
			}
		} catch (WriterException e) {
			// On failure the method returns null, which the filter in generateBarCode removes.
			AppLog.error(TAG, "Could not generate barcode", e);
		}
		return bitmap;
	}
}

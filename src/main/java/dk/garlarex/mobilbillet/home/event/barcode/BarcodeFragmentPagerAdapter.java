/*
 * Supplies a ViewPager with one BarcodeFragment per string in the given list, in list order.
 * FragmentPagerAdapter calls getItem only when it holds no fragment for that position yet.
 */
package dk.garlarex.mobilbillet.home.event.barcode;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class BarcodeFragmentPagerAdapter extends FragmentPagerAdapter {

	private final List<String> mBarcodes;

	public BarcodeFragmentPagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull List<String> barcodes) {
		super(fragmentManager);
		mBarcodes = barcodes;
	}

	@Override
	public Fragment getItem(int position) {
		return BarcodeFragment.newInstance(mBarcodes.get(position));
	}

	@Override
	public int getCount() {
	    return mBarcodes.size();
	}
}

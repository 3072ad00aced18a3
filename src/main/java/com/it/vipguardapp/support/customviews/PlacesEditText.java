/*
 * Autocomplete text field that suggests addresses by geocoding what the user types. Each text
 * change restarts a short timer. When the timer fires, any running lookup is cancelled and a new
 * background lookup starts; its address lines are copied into the adapter on the main thread. The
 * adapter keeps its own list, and its filter returns that list whole, so the dropdown shows what
 * the latest delivered lookup returned.
 */
package com.it.vipguardapp.support.customviews;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.it.vipguardapp.support.TaskExecutor;
import com.it.vipguardapp.support.helpers.TextChangeListener;
import com.it.vipguardapp.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlacesEditText extends AppCompatAutoCompleteTextView {

    /**
     * Debounce delay in milliseconds: typing "a", "ab", "abc" with less than 108 ms between keys
     * posts one search, for "abc" only.
     */
    public long searchDelay = 108L;
    /**
     * Pending delayed search, removed and replaced on each text change.
     */
    @Nullable
    private Runnable searchRunnable = null;
    /**
     * Handle of the latest lookup, cancelled before a newer one starts so a slower earlier result
     * does not overwrite it.
     */
    @Nullable
    private TaskExecutor.Task searchTask = null;
    @NonNull
    public final Geocoder geocoder;
    @NonNull
    private final AutoSuggestAdapter adapter;

    public PlacesEditText(Context context) {
        super(context);
        geocoder = new Geocoder(context, Locale.getDefault());
        adapter = new AutoSuggestAdapter(context);
        setAdapter(adapter);
        init();
    }

    public PlacesEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        geocoder = new Geocoder(context, Locale.getDefault());
        adapter = new AutoSuggestAdapter(context);
        setAdapter(adapter);
        init();
    }

    public PlacesEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        geocoder = new Geocoder(context, Locale.getDefault());
        adapter = new AutoSuggestAdapter(context);
        setAdapter(adapter);
        init();
    }

    private void init() {
        addTextChangedListener(new TextChangeListener(query -> {
            if (searchRunnable != null) {
                // Dropping the pending runnable restarts the delay, so a lookup starts only after
                // a pause in typing.
                removeCallbacks(searchRunnable);
                searchRunnable = null;
            }
            searchRunnable = () -> {
                if (searchTask != null) {
                    // Cancelling an AsyncTask that has not finished suppresses its onPostExecute,
                    // so the older lookup's addresses are not delivered.
                    searchTask.cancel(true);
                }
                searchTask = TaskExecutor.Execute(() -> searchAddress(query), PlacesEditText.this::onAddressesReceived);
            };
            postDelayed(searchRunnable, searchDelay);
        }));
    }

    /**
     * On an IOException the trace is printed and an empty list is returned, so the dropdown is
     * emptied rather than left showing old matches.
     */
    @WorkerThread
    @NonNull
    private List<String> searchAddress(@NonNull String query) {
        final List<String> resultAddressList = new ArrayList<>();
        try {
            // At most five matches are requested, and only the first line of each is shown. No
            // match, or no geocoding backend, can give null.
            List<Address> addressList = geocoder.getFromLocationName(query, 5);
            if (addressList != null) {
                for (Address a : addressList) {
                    resultAddressList.add(StringUtils.nonNull(a.getAddressLine(0)));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resultAddressList;
    }

    @UiThread
    private void onAddressesReceived(@NonNull List<String> addresses) {
        // setData replaces the adapter's list, and the notify call makes the dropdown redraw from
        // it.
        try {
            adapter.setData(addresses);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serves items from its own list rather than ArrayAdapter's storage, so getCount and getItem
     * stay consistent only through setData.
     */
    private static class AutoSuggestAdapter extends ArrayAdapter<String> implements Filterable {
        private List<String> mlistData = new ArrayList<>();

        //set data to adapter
        public void setData(List<String> mlistData) {
            // Copies the given list instead of keeping the reference, so later changes to the
            // caller's list do not reach the adapter.
            this.mlistData.clear();
            this.mlistData.addAll(mlistData);
        }
        public AutoSuggestAdapter(@NonNull Context context) {
            super(context, android.R.layout.simple_dropdown_item_1line);
        }

        @Override
        public int getCount() {
            return mlistData.size();
        }

        @Nullable
        @Override
        public String getItem(int position) {
            return mlistData.get(position);
        }

        public String getObject(int position){
            return mlistData.get(position);
        }


        @NonNull
        @Override
        public Filter getFilter() {
            // Filter that does no matching: any non-null constraint returns the current list and
            // its size, and a null one returns empty results.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    if (constraint != null) {
                        filterResults.values = mlistData;
                        filterResults.count = mlistData.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // A non-empty result redraws the dropdown; an empty or missing one invalidates
                    // it.
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }
    }
}

/*
 * Builds a full-screen dialog that lists countries with their dial codes and filters them by name
 * prefix as the user types. Entries come from the caller, or from a JSON raw resource parsed by
 * readCountriesData when none are given. Text changes are posted through a Handler to a reusable
 * Runnable, which after a short delay hands the text to the adapter's Filter. The filter builds a
 * sublist off the main thread, and the adapter swaps it in. Tapping a row passes its LocaleData to
 * the listener and closes the dialog, and show resets the search field shortly after opening.
 */
package com.it.vipguardapp.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.it.vipguardapp.R;
import com.it.vipguardapp.data.common.LocaleData;
import com.it.vipguardapp.support.Debug;
import com.it.vipguardapp.utils.CollectionUtils;
import com.it.vipguardapp.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CountryCodePickerDialog {

    private static final String TAG = "CountryCodePickerDialog";

    /**
     * Full country list. The Adapter keeps this same list as its unfiltered data, and
     * getLocaleData searches it regardless of the current filter.
     */
    @NonNull
    private final List<LocaleData> mLocaleData;
    @NonNull
    private final Adapter mAdapter;

    private final Dialog mDialog;
    /**
     * Created with no Looper argument, so it posts to the constructing thread's Looper; the
     * constructor has to run on a thread that has one, normally the main thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * One instance is reused for every keystroke, so removeCallbacks can cancel the filter still
     * pending from the previous one.
     */
    private final Runnable mRunnable;

    private final SearchView mSearchView;
    private TextView mTvTitle;

    public CountryCodePickerDialog(@NonNull Context context, @NonNull OnCountryChooseListener listener, @Nullable List<LocaleData> input) {
        mLocaleData = new ArrayList<>();
        // Null or empty input falls back to the bundled raw resource; either way the entries are
        // copied into this dialog's own list.
        if (input == null || input.isEmpty())
            mLocaleData.addAll(readCountriesData(context));
        else
            mLocaleData.addAll(input);
        mAdapter = new Adapter(mLocaleData, this);
        // The runnable needs the adapter, so the adapter is built first.
        mRunnable = new Runnable(mAdapter);
        mDialog = new Dialog(context, R.style.full_screen_dialog);
        mDialog.setContentView(R.layout.dialog_country_code_picker);
        RecyclerView rvCountry = mDialog.findViewById(R.id.recyclerView);
        rvCountry.setAdapter(mAdapter);
        rvCountry.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        mAdapter.setListener(listener);
        mTvTitle = mDialog.findViewById(R.id.tvTitle);
        mSearchView = mDialog.findViewById(R.id.searchView);
        mSearchView.setOnCloseListener(() -> {
            mTvTitle.setVisibility(View.VISIBLE);
            // Returning false keeps SearchView's own close handling, which collapses the field,
            // while the title comes back.
            return false;
        });
        // INVISIBLE rather than GONE keeps the title's space reserved while the search field is
        // open.
        mSearchView.setOnSearchClickListener(v -> mTvTitle.setVisibility(View.INVISIBLE));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing extra, since filtering already follows each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String input) {
                if (input != null) {
                    // Debounce filtering while the user is typing
                    mHandler.removeCallbacks(mRunnable);
                    // Each change resets the 256 ms wait, so typing g, e, r within that time runs
                    // the filter once, with "ger".
                    mRunnable.setSequence(input);
                    mHandler.postDelayed(mRunnable, 256);
                }
                return false;
            }
        });

        // The window is stretched to fill the screen, and its own background is made transparent.
        if (mDialog.getWindow() != null) {
            mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        mAdapter.notifyDataSetChanged();
    }


    public static List<LocaleData> readCountriesData(@Nullable Context context) {
        // A null context is logged and gives an empty list without reading anything.
        if (context == null) {
            Debug.LogE(TAG, "readCountriesData context is null");
            return Collections.emptyList();
        }
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        // The resource is read as UTF-8 in 1024-char chunks into a StringWriter;
        // try-with-resources closes the stream even when reading fails.
        try (InputStream is = context.getResources().openRawResource(R.raw.countrycodes)) {
            Reader reader = new BufferedReader(
                    new InputStreamReader(is, Charset.forName("UTF-8")));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (UnsupportedEncodingException e1) {
            Debug.LogE(TAG, e1);
        } catch (IOException e) {
            Debug.LogE(TAG, e);
        }
        String jsonString = StringUtils.nonNull(writer.toString());
        Gson gson = new Gson();
        // The TypeToken carries the generic element type that Gson needs to build LocaleData
        // objects. Gson yields null for empty input, and the result then goes through
        // CollectionUtils.nonNull.
        List<LocaleData> tmpList = gson.fromJson(jsonString, new TypeToken<List<LocaleData>>() {}.getType());
        return CollectionUtils.nonNull(tmpList);
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public void show() {
        // 128 ms after the call, the query is cleared and the search field collapsed. A non-empty
        // query left from earlier then goes through the change listener and restores the full list
        // after the debounce.
        mSearchView.postDelayed(() -> {
            mSearchView.setQuery("", true);
            if (!mSearchView.isIconified()) {
                mSearchView.setIconified(true);
            }
        }, 128);
        mTvTitle.setVisibility(View.VISIBLE);
        mDialog.show();
    }

    @Nullable
    public LocaleData getLocaleData(@NonNull String dialCode, @NonNull String countryName) {
        for (LocaleData data : mLocaleData) {
            if (StringUtils.trimEquals(data.getDialCode(), dialCode) && StringUtils.trimEquals(data.getCountryName(), countryName)) {
                return data;
            }
        }
        return null;
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTvName;

        ViewHolder(View itemView) {
            super(itemView);
            mTvName = itemView.findViewById(R.id.tvName);
        }
    }

    @FunctionalInterface
    public interface OnCountryChooseListener {
        void onClick(LocaleData localeData);
    }

    /**
     * Named Runnable, so within this file that name means this class, and the interface is written
     * out in full. run filters the adapter with the last text given to setSequence.
     */
    private class Runnable implements java.lang.Runnable {
        private final Adapter adapter;
        private CharSequence sequence;

        Runnable(Adapter adapter) {
            this.adapter = adapter;
        }

        private void setSequence(CharSequence sequence) {
            this.sequence = sequence;
        }

        @Override
        public void run() {
            adapter.getFilter().filter(sequence);
        }
    }

    private static class Adapter
            extends RecyclerView.Adapter<ViewHolder>
            implements Filterable {

        /**
         * mData is the full list. mFilteredData starts as the same list and is replaced by each
         * filter result, and counts and binding read only mFilteredData.
         */
        private final List<LocaleData> mData;

        private List<LocaleData> mFilteredData;

        @Nullable
        private OnCountryChooseListener mListener;
        private final CountryCodePickerDialog mDialog;

        public Adapter(@NonNull List<LocaleData> dataList, @NonNull CountryCodePickerDialog dialog) {
            mData = dataList;
            mFilteredData = mData;
            mDialog = dialog;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.holder_country, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder vh, int i) {
            LocaleData localeData = mFilteredData.get(i);
            // The label is the capitalized country name followed by its dial code in parentheses.
            String name = StringUtils.capitalize(localeData.getCountryName(), true)
                    .concat(" (")
                    .concat(localeData.getDialCode())
                    .concat(")");
            vh.mTvName.setText(name);
            // The click listener is reset on every bind, so a recycled row reports the entry now
            // shown in it; the dialog closes even when no listener is set.
            vh.itemView.setOnClickListener(v -> {
                if (mListener != null)
                    mListener.onClick(localeData);
                mDialog.dismiss();
            });
        }

        @Override
        public int getItemCount() {
            return mFilteredData.size();
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence input) {
                    // performFiltering runs on a worker thread, so it only builds the result and
                    // publishResults swaps the list on the UI thread. An empty query restores the
                    // full list. Otherwise the match is a lowercase, trimmed prefix test on the
                    // name, so "ger" matches "Germany" but not "Algeria".
                    List<LocaleData> filtered;
                    if (input.length() < 1) {
                        filtered = mData;
                    } else {
                        List<LocaleData> filteredList = new ArrayList<>();
                        String textFilter = input.toString().toLowerCase().trim();
                        for (LocaleData localeData : mData) {
                            if (localeData.getCountryName().toLowerCase().trim().startsWith(textFilter)) {
                                filteredList.add(localeData);
                            }
                        }
                        filtered = filteredList;
                    }

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = filtered;

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    try {
                        // The cast holds for both branches of performFiltering, since both produce
                        // ArrayList instances; any exception leaves the previous list shown.
                        mFilteredData = (ArrayList<LocaleData>) results.values;
                        notifyDataSetChanged();
                    } catch (Exception ignored) { }
                }
            };
        }

        /**
         * Only one listener is kept; a new call replaces the previous one.
         */
        public void setListener(@NonNull OnCountryChooseListener listener) {
            mListener = listener;
        }
    }
}

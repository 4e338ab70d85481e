/*
 * Shows a publication's editions as a grid, lets the user pick a month and year to filter them,
 * and opens a clicked edition in the reader. Each resume enables the action observer and calls
 * loadDefaultPublication, which resolves the publication id and requests the publication for
 * selectedDate. The result goes through updateEditions, which merges it into the shared editions
 * list, then to setupAdapter and updateGridColumns on the UI handler. The date dialog writes
 * picked values into calendar; updateSelectedDate formats calendar into selectedDate before each
 * reload. Every failure is wrapped in a ContentException and reported rather than thrown.
 */
package com.sollario.psreadersdk.activity.archive;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollario.psreadersdk.adapter.archive.PSArchiveAdapter;
import com.sollario.psreadersdk.widget.ItemOffsetDecoration;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.ReaderManagerInstance;
import com.sollario.reader_sdk.activity.CustomToolbarActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionListener;
import com.sollario.reader_sdk.component.callbacks.IContentCallback;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.listener.LoadingCallback;
import com.sollario.reader_sdk.component.object.config.IConfigNavigationBar;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericViewSettings;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPublication;
import com.sollario.reader_sdk.util.PSUtils;
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * This class is an example implementation of the archive with date picker.
 */
public class PSArchiveActivity extends CustomToolbarActivity implements IActionListener {

    public static final int DEFAULT_INDEX = 0;

    /**
     * Starts at the current time and is the only source for selectedDate; the date picker's change
     * listener writes the user's picks into it.
     */
    public final Calendar calendar = Calendar.getInstance();
    /**
     * Last date confirmed with OK, with -1 meaning none. Because of that, the first OK always
     * differs and always triggers a reload.
     */
    public int savedYear = -1;
    public int savedMonth = -1;
    public int savedDay = -1;

    /**
     * The grid view, fetched in setupViews; onConfigurationChanged and updateGridColumns assume it
     * is already set.
     */
    public RecyclerView recyclerView;
    public PSArchiveAdapter adapter;
    /**
     * The same list object the adapter was built with, so later merges change it in place and the
     * adapter only needs a notifyDataSetChanged to show them.
     */
    public List<ReaderEdition> editions;
    /**
     * Publication id; it stays empty until the first resume fills it from the config manager.
     */
    public String uniqueId;
    /**
     * The dialog and picker are built once in showDatePicker and reused for every later call.
     */
    public AlertDialog dateDialog;
    public DatePicker datePicker;
    /**
     * Date string sent as ContentOptions.date; when empty, loadPublication fills it from calendar
     * first.
     */
    public String selectedDate;

    @Override
    public final int getLayout() {
        return R.layout.demo_archive_activity;
    }

    @Override
    public final void setupComponents() {
        super.setupComponents();
        //Register for actions
        try {
            // Registers this activity so the action manager can deliver toolbar actions to
            // handleAction; onDestroy removes it again.
            ReaderManagerInstance.getInstance().getActionManager().addObserver(this);
        } catch (Throwable e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSArchiveActivity");
            contentException.setInternalException(e);
            ReaderManager.reportError(contentException);
        }
    }

    /**
     * Left empty because content loading starts from doPostOnResume instead.
     */
    @Override
    public final void loadContent() {
    }

    @Override
    public final void setupViews() {
        super.setupViews();
        try {
            recyclerView = findViewById(R.id.recyclerView);
            recyclerView.setHasFixedSize(true);
            // Spaces the grid items using two offsets taken from the reader SDK's dimension
            // resources.
            recyclerView.addItemDecoration(new ItemOffsetDecoration(getResources().getDimensionPixelSize(com.sollario.reader_sdk.R.dimen.double_offset), getResources().getDimensionPixelSize(com.sollario.reader_sdk.R.dimen.quad_offset), false));
        } catch (Throwable e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSArchiveActivity");
            contentException.setInternalException(e);
            ReaderManager.reportError(contentException);
        }
    }

    @Override
    public final void doPostOnResume(boolean animate) {
        super.doPostOnResume(animate);
        try {
            // Enabled here and disabled in onPause, so actions only reach this screen while it is
            // in the foreground. The publication is also reloaded on every resume.
            ReaderManagerInstance.getInstance().getActionManager().enableObserver(this);
            loadDefaultPublication();
        } catch (Throwable e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSArchiveActivity");
            contentException.setInternalException(e);
            ReaderManager.reportError(contentException);
        }
    }

    /**
     * This method loads the default publication.
     */
    public final void loadDefaultPublication() {
        try {
            // The first resume reads the id from the config manager and caches it in the field, so
            // later resumes reuse it without asking again.
            if (TextUtils.isEmpty(uniqueId)) {
                uniqueId = ReaderManagerInstance.getInstance().getConfigManager().getUniqueId();
                loadPublication(uniqueId);
            } else {
                loadPublication(uniqueId);
            }
        } catch (Throwable e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSArchiveActivity");
            contentException.setInternalException(e);
            ReaderManager.reportError(contentException);
        }
    }

    /**
     * This method loads a publication from ReaderSDK for a uniqueid.
     *
     * @param uniqueId the uniqueId of the publication to be loaded
     */
    public final void loadPublication(String uniqueId) {
        try {

            // Stored so the date dialog's Clear and OK buttons reload the same publication.
            this.uniqueId = uniqueId;
            // The progress bar stays up until a load error, an empty result in updateEditions, or
            // onContentLoaded hides it.
            showProgressBar();
            IContentCallback<ReaderPublication> callback = new IContentCallback<ReaderPublication>() {
                @Override
                public void complete(ReaderPublication publication) {
                    try {
                        // The publication's full edition list is handed to the merge. An exception
                        // here is reported, but the progress bar is not hidden.
                        updateEditions(publication.getEditions());
                    } catch (Throwable e) {
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSArchiveActivity");
                        contentException.setInternalException(e);
                        ReaderManager.reportError(contentException);
                    }
                }

                @Override
                public void errorLoading(ContentException e) {
                    ReaderManager.reportError(e);
                    hideProgressBar();
                }
            };
            // On the first load no date is chosen yet, so calendar still holds the current time
            // and that day is formatted and sent.
            if (TextUtils.isEmpty(selectedDate)) {
                updateSelectedDate();
            }
            ContentOptions options = new ContentOptions();
            options.uniqueId = uniqueId;
            // Asks the content manager for the publication with downloaded set to TRUE and
            // filtered to selectedDate.
            options.downloaded = Boolean.TRUE;
            options.date = selectedDate;
            //Load the publication
            ReaderManagerInstance.getInstance().getContentManager().getPublication(options, callback);
        } catch (Throwable e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSArchiveActivity");
            contentException.setInternalException(e);
            ReaderManager.reportError(contentException);
        }
    }

    @Override
    public final PSConfigGenericViewSettings getConfigSettings() {
        // Body settings, header and footer all come from the archive section of the config.
        return getConfig().getArchive().getSettings();
    }

    @Override
    public final void onContentUpdated() {
    }

    @Override
    public final IConfigNavigationBar getConfigHeaderNavBar() {
        return getConfig().getArchive().getHeader();
    }

    @Override
    public final IConfigNavigationBar getConfigFooterNavBar() {
        return getConfig().getArchive().getFooter();
    }

    @Override
    public final void setupToolbar(boolean expansionItem) {
        super.setupToolbar(expansionItem);
        try {
            // Both bars are built from the archive config entries returned by the two getters
            // above.
            setupHeaderNavBar(getConfigHeaderNavBar(), false, true);
            setupFooterNavBar(getConfigFooterNavBar(), false, true);
        } catch (Throwable e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSArchiveActivity");
            contentException.setInternalException(e);
            ReaderManager.reportError(contentException);
        }
    }

    @Override
    public final void setupNavBarToggle(IConfigNavigationBar navBar) {
        //no nav bar toggle functionality
    }

    @Override
    public final void onNavBarLoaded(boolean isFooter) {
        //nothing else to setup here
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Posted so that it runs after the new configuration has been applied.
            // updateGridColumns then reads the column resource again under that configuration.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    updateGridColumns();
                }
            });
        } catch (Throwable e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSArchiveActivity");
            contentException.setInternalException(e);
            ReaderManager.reportError(contentException);
        }
    }

    @Override
    public final void onContentLoaded() {
        try {
            // Hides the progress bar that loadPublication and onEditionClicked show.
            hideProgressBar();
        } catch (Throwable e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSArchiveActivity");
            contentException.setInternalException(e);
            ReaderManager.reportError(contentException);
        }
    }

    @Override
    public final void onFirstLoad() {
    }

    @Override
    public final void onDestroy() {
        try {
            // Removed before super.onDestroy so the action manager keeps no reference to a
            // destroyed activity.
            ReaderManagerInstance.getInstance().getActionManager().removeObserver(this);
        } catch (Throwable e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSArchiveActivity");
            contentException.setInternalException(e);
            ReaderManager.reportError(contentException);
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        try {
            ReaderManagerInstance.getInstance().getActionManager().disableObserver(this);
        } catch (Throwable e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSArchiveActivity");
            contentException.setInternalException(e);
            ReaderManager.reportError(contentException);
        }
        super.onPause();
    }

    @Override
    public final boolean handleAction(Action action) {
        // Any non-null action counts as handled, including unknown names that fall through to
        // default. Only a null action or a thrown error returns false.
        boolean actionHandled = false;
        try {
            if (action != null) {
                actionHandled = true;
                Action.ActionName actionName = action.getName();
                HashMap<Action.ActionParam, Object> params = action.getParams();
                switch (actionName) {
                    case NOT_SUPPORTED:
                        // Unsupported actions go to the action manager's shared handler, with this
                        // activity passed as the context.
                        ReaderManagerInstance.getInstance().getActionManager().handleNotSupported(this, action);
                        break;
                    case CLOSE_VIEW:
                        onBackPressed();
                        Log.d("PS_PSArchiveActivity", "Action: " + actionName);
                        break;
                    case OPEN_CUSTOM_VIEW:
                        //open custom view
                        if (params != null && params.size() > 0) {
                            Object obj = params.get(Action.ActionParam.CUSTOM_VIEW);
                            if (obj instanceof String && "datePicker".equalsIgnoreCase((String) obj)) {
                                // The toolbar is passed only to supply a Context for building the
                                // dialog.
                                showDatePicker(mToolbar);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            actionHandled = false;
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSArchiveActivity");
            contentException.setInternalException(e);
            ReaderManager.reportError(contentException);
        }
        return actionHandled;
    }

    /**
     * This method invokes the DatePicker dialog.
     *
     * @param view the view that invoked this method
     */
    public final void showDatePicker(View view) {
        try {
            // Everything inside runs only the first time. Later calls just show the cached dialog,
            // so init, setMaxDate and the buttons are set up once.
            if (dateDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                if (datePicker == null) {
                    LayoutInflater dialogInflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    datePicker = (DatePicker) dialogInflater.inflate(R.layout.dialog_datepicker, null);
                }
                // The listener copies each year, month and day the user scrolls to into calendar,
                // so updateSelectedDate later formats the picked values.
                datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                    /**
                     * Called upon a date change.
                     */
                    @Override
                    public void onDateChanged(DatePicker view, int year, int month, int day) {
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, day);
                    }

                });
                // Caps the picker at the current moment so future dates cannot be picked.
                datePicker.setMaxDate(System.currentTimeMillis());

                //hide day selector
                int dayId = Resources.getSystem().getIdentifier("day", "id", "android");
                View dayPicker = datePicker.findViewById(dayId);
                if (dayPicker != null) {
                    dayPicker.setVisibility(View.GONE);
                }

                builder.setView(datePicker);
                // Cancel only dismisses: the saved fields keep their values and no reload starts.
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setNeutralButton(getString(R.string.clear), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resetting to -1 means the next OK always counts as a change. Calendar
                        // and picker go back to today, then selectedDate is reformatted from
                        // calendar and the publication is reloaded.
                        savedYear = -1;
                        savedMonth = -1;
                        savedDay = -1;
                        calendar.setTimeInMillis(System.currentTimeMillis());
                        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                        updateSelectedDate();
                        loadPublication(uniqueId);
                    }
                });

                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The picker's current values are compared with the last confirmed ones.
                        // For example, pressing OK twice on the same month reloads only the first
                        // time; the second press just dismisses.
                        int newYear = datePicker.getYear();
                        int newMonth = datePicker.getMonth();
                        int newDay = datePicker.getDayOfMonth();
                        if (savedDay != newDay || savedMonth != newMonth || savedYear != newYear) {
                            savedYear = newYear;
                            savedMonth = newMonth;
                            savedDay = newDay;

                            // updateSelectedDate must run before loadPublication because the load
                            // sends selectedDate.
                            updateSelectedDate();
                            loadPublication(uniqueId);
                        }
                        dialog.dismiss();
                    }
                });
                dateDialog = builder.create();
            }
            dateDialog.show();
        } catch (Throwable e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSArchiveActivity");
            contentException.setInternalException(e);
            ReaderManager.reportError(contentException);
        }
    }

    /**
     * This method updates the editions for the publication.
     *
     * @param newEditions the new list of editions
     */
    public final void updateEditions(List<ReaderEdition> newEditions) {
        try {
            // Merges by equality instead of replacing, so the adapter's list object is kept.
            // Example: editions [A,B,C] and new [B,C,D]. A is missing from new, so it is queued
            // for removal; B and C are removed from newEditions, leaving [D]. editions becomes
            // [B,C], then [D,B,C]. Since something changed, it is sorted by natural order and
            // reversed. The caller's newEditions list is modified along the way.
            if (editions != null && newEditions != null) {
                List<ReaderEdition> removedEditions = new ArrayList<ReaderEdition>();
                // Indexes the incoming editions only to use containsValue; the keys themselves are
                // never read.
                ArrayMap<Integer, ReaderEdition> newEditionsMap = new ArrayMap<Integer, ReaderEdition>();
                int newEditionSize = newEditions.size();
                for (int j = 0; j < newEditionSize; j++) {
                    newEditionsMap.put(j, newEditions.get(j));
                }
                int size = editions.size();
                for (int i = 0; i < size; i++) {
                    ReaderEdition readerEdition = editions.get(i);
                    if (newEditionsMap.containsValue(readerEdition)) {
                        newEditions.remove(readerEdition);
                    } else {
                        removedEditions.add(readerEdition);
                    }
                }

                boolean editionsChanged = false;

                if (removedEditions.size() > 0) {
                    for (ReaderEdition readerEdition : removedEditions) {
                        editions.remove(readerEdition);
                        editionsChanged = true;
                    }
                }

                if (newEditions.size() > 0) {
                    for (ReaderEdition readerEdition : newEditions) {
                        editions.add(0, readerEdition);
                        editionsChanged = true;
                    }
                }

                if (editionsChanged) {
                    // Sorting ascending and then reversing leaves the list in descending natural
                    // order. This only happens when an edition was added or removed.
                    Collections.sort(editions);
                    Collections.reverse(editions);
                }
            } else {
                // On the first load, or when either list is null, the incoming list object is
                // taken over directly.
                editions = newEditions;
            }

            if (editions != null && editions.size() > 0) {
                // Adapter creation and the grid refresh are posted to the UI handler.
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setupAdapter();
                    }
                });
            } else {
                // With a null or empty result the grid is left as it was, the progress bar is
                // hidden and a "No editions" toast is shown.
                hideProgressBar();
                PSUtils.displayToast(this, "No editions", Toast.LENGTH_LONG);
            }
        } catch (Throwable e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSArchiveActivity");
            contentException.setInternalException(e);
            ReaderManager.reportError(contentException);
        }
    }

    /**
     * Creates the adapter on first use, refreshes the grid and notifies the content load callback.
     */
    public final void setupAdapter() {
        try {
            View.OnClickListener editionClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onEditionClicked(view);
                }
            };
            // Built only once, from the editions reference. Later calls hand it that reference
            // again, which a load after a null result has replaced.
            if (adapter == null) {
                adapter = new PSArchiveAdapter(editions, editionClickListener);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.setItems(editions);
            }
            // Sets the layout manager and notifies the adapter, which refreshes the merged data.
            updateGridColumns();
            LoadingCallback loadingCallback = mContentLoadCallback;
            if (loadingCallback != null) {
                // Signals that loading finished, passing false, to whichever callback the base
                // activity holds.
                loadingCallback.loaded(false);
            }
        } catch (Throwable e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSArchiveActivity");
            contentException.setInternalException(e);
            ReaderManager.reportError(contentException);
        }
    }

    /**
     * This method obtains the number of grid columns needed to be populated, the count comes from
     * the archive config or, failing that, from resources.
     */
    public final void updateGridColumns() {
        try {
            // Does nothing until setupAdapter has created the adapter, so an early configuration
            // change does not touch an empty grid.
            if (adapter != null) {
                int numberOfColumns = 0;
                PSConfig config = getConfig();
                // A positive column count in the archive config wins. For example, if
                // settings.columns is 0, the integer resource archive_horizontal_count is used
                // instead.
                if (config != null && config.archive != null && config.archive.settings != null) {
                    numberOfColumns = config.archive.settings.columns;
                }
                if (numberOfColumns <= 0) {
                    numberOfColumns = getResources().getInteger(R.integer.archive_horizontal_count);
                }

                // A new manager is created on each call, so a changed column count takes effect
                // right away.
                GridLayoutManager gridLayoutManager =
                        new GridLayoutManager(this, numberOfColumns);
                recyclerView.setLayoutManager(gridLayoutManager);
                adapter.notifyDataSetChanged();
            }
        } catch (Resources.NotFoundException nfe) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSArchiveActivity");
            contentException.setInternalException(nfe);
            ReaderManager.reportError(contentException);
        }
    }

    /**
     * This method updates the selectedDate from the current calendar value.
     */
    public final void updateSelectedDate() {
        try {
            // Formats calendar as a two-digit day, month and year separated by slashes, using
            // English locale rules.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy", Locale.ENGLISH);
            String dateStr = sdf.format(calendar.getTime());
            if (!dateStr.equalsIgnoreCase(selectedDate)) {
                selectedDate = dateStr;
            }
        } catch (Throwable e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSArchiveActivity");
            contentException.setInternalException(e);
            ReaderManager.reportError(contentException);
        }
    }

    /**
     * Invoked after clicking an edition from the list.
     *
     * @param view the view clicked
     */
    public final void onEditionClicked(View view) {
        try {
            // The clicked view's position tag indexes into editions, so it is only valid while the
            // list matches what the adapter has bound.
            Object obj = view.getTag(com.sollario.reader_sdk.R.id.tag_metaPosition);
            if (obj instanceof Integer) {
                int position = (int) obj;
                ReaderEdition readerEdition = editions.get(position);
                // An edition opens only if this screen was started from the reader or the SDK uses
                // a single reader instance. Otherwise the click does nothing.
                if (mWasLoadedFromReader || ReaderManagerInstance.getInstance().getUseSingleReaderInstance()) {
                    showProgressBar();
                    ContentOptions options = new ContentOptions();
                    // Tells the reader which layout id to target when it attaches its fragment.
                    options.layoutId = com.sollario.reader_sdk.R.id.reader_fragment_target;
                    ReaderManagerInstance.getInstance().loadReader(this, readerEdition, options, new IContentCallback<ReaderEdition>() {
                        @Override
                        public void complete(ReaderEdition readerEdition) {
                            try {
                                //Force loading of SDK screen
                                ReaderManagerInstance.getInstance().loadSDKReader(PSArchiveActivity.this);
                            } catch (Throwable e) {
                                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSArchiveActivity");
                                contentException.setInternalException(e);
                                ReaderManager.reportError(contentException);
                            }
                        }

                        @Override
                        public void errorLoading(ContentException e) {
                            try {
                                ReaderManager.reportError(e);
                                // On failure the error is reported and the progress bar shown for
                                // the click is hidden.
                                hideProgressBar();
                            } catch (Throwable throwable) {
                                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSArchiveActivity");
                                contentException.setInternalException(throwable);
                                ReaderManager.reportError(contentException);
                            }

                        }
                    });
                }
            }
        } catch (Throwable e) {
            // Reporting is wrapped once more so that a failure while reporting cannot escape the
            // click handler.
            try {
                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSArchiveActivity");
                contentException.setInternalException(e);
                ReaderManager.reportError(contentException);
            } catch (Throwable throwable) {
                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSArchiveActivity");
                contentException.setInternalException(throwable);
                ReaderManager.reportError(contentException);
            }
        }
    }
}

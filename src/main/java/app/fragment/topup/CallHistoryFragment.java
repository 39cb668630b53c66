/*
 * Shows the phone's call history as a list and opens a contact detail child fragment for a tapped
 * row. Records come from the app's call log service into the shared historyCalls field, and
 * fillView turns that field into a new CallHistoryAdapter. They are loaded in
 * checkHistoryPermission (from refreshPage), in getHistory (from onResume) and on every
 * CALL_LOG_CHANGED broadcast. The click and context-menu listeners index historyCalls by list
 * position, so it must stay the same list the adapter shows. Back presses pop the child detail
 * back stack and restore the empty detail placeholder when the last entry goes.
 */
package app.fragment.topup;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.adapters.CallHistoryAdapter;
import app.communication.control.CallHistoryModels;
import app.communication.control.CallLogService;
import app.communication.logging.AppLogger;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.ContactDetailType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.details.ContactDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.BroadcastRegistry;

public class CallHistoryFragment extends BaseFragment {



    /**
     * Marks this fragment as the History tab and body, titled "Recent". historyCalls starts null,
     * so the first onResume shows the empty-list message unless loading returns a list.
     */
    public CallHistoryFragment() {
        m_eTabFragmentType = TabFragmentType.History;
        m_eBodyFragmentType = BodyFragmentType.History;
        historyCalls = null;
        // Required empty public constructor
        mTitle = "Recent";
    }



    /**
     * Set in onCreateView; fillView, hideMainPane and showMainPane use it without a null check, so
     * they need the view to exist.
     */
    private ListView historyListView;
    /**
     * Optional view: every use is null-checked, so a layout without it simply shows no empty
     * message.
     */
    private View emptyListView;
    /**
     * Placeholder for the detail pane. It is visible while no detail fragment is shown and hidden
     * when a row opens one.
     */
    private View emptyDetailPane;
    /**
     * List shown by the adapter and read by row position in the listeners; null means nothing was
     * loaded or the log is empty.
     */
    private ArrayList<CallHistoryModels.CallRecord> historyCalls = null;

    private FloatingActionButton fabDialpad;

    /**
     * Does nothing when the page is not visible. When visible, it requests both call log
     * permissions if either is denied, then reloads historyCalls whether or not they are granted.
     * It only stores the list; it does not redraw the view.
     */
    private void checkHistoryPermission(boolean bVisible) {
        BaseActivity activity = getBaseActivity();

        AppLogger.debug("FRAGMENT", "[" + getClass().getName() + "] Check History Permission -> visible: " + bVisible);

        if (!bVisible)
            return;

        // Both READ_CALL_LOG and WRITE_CALL_LOG are checked; a denial of either one triggers the
        // request for both.
        if (activity != null && (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_DENIED )) {
            AppLogger.error("PERMISSION", "[" + getClass().getName() + "] checkPermission() -> We've not been granted the READ_CALL_LOG permission -> requestPermissions()");//Request the permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The fragment is stored on the activity before the request is made, with request
                // code 9.
                activity.currentFragment = this;
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG},
                        9);
            }
        }

        // getApp() may be null before the fragment is attached, in which case historyCalls keeps
        // its previous value.
        if (getApp() != null)
            historyCalls = getApp().callLogService.getHistorySequenceCalls();
    }

    /**
     * The argument only decides between the two branches; the adapter is built from the
     * historyCalls field, which every caller passes in. A non-null list hides the empty message
     * and installs a fresh adapter; null clears the adapter and shows the message.
     */
    private void fillView(ArrayList<CallHistoryModels.CallRecord> historySequenceCallElementList) {
        AppLogger.debug("HISTORY","[fillView()]");
        // populate history view

        if (historySequenceCallElementList != null) {
            AppLogger.debug("HISTORY","[fillView()] -> historySequenceCallElementList: " + String.valueOf(historySequenceCallElementList.size()) + "(" + String.valueOf(historyCalls.size()) + ")");
            if (emptyListView != null) {
                AppLogger.debug("HISTORY","[fillView] HIDE EMPTY LIST MESSAGE!!");
                emptyListView.setVisibility(View.GONE);
            }
            // A new adapter is created on every fill rather than updating the old one, so the rows
            // always reflect the current historyCalls.
            ArrayAdapter<CallHistoryModels.CallRecord> adapter = new CallHistoryAdapter(getApp(), R.layout.listview_row_history_calls, historyCalls, this);
            historyListView.setAdapter(adapter);
            // Just to be sure - redraw the View
            adapter.notifyDataSetChanged();
        }
        else {
            historyListView.setAdapter(null);
            if (emptyListView != null)
            {
                AppLogger.debug("HISTORY","[fillView] SHOW EMPTY LIST MESSAGE!!");
                emptyListView.setVisibility(View.VISIBLE);
            }
        }
    }




    /**
     * Static, so the layout id can be read without an instance, the same way
     * CallTypeFragment.getLayoutIds is used for the dialpad.
     */
    public static int getLayoutIds() {return R.layout.fragment_call_history; }

    // Pops the detail fragment that shows the given phone number
    private void removeDetailFragment (String sPhone)
    {
        try {

            // Any exception, including a null sPhone, is caught by the Throwable handler below and
            // only logged.
            FragmentManager fragmentManager  = getChildFragmentManager();
            if (fragmentManager  == null ||  fragmentManager.getFragments() == null)
                return;

            // No operations are added to this transaction; the removal itself happens through
            // popBackStack.
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            List<Fragment> listOfFragments  = fragmentManager.getFragments();
            for (Fragment fragment: listOfFragments)
            {
                if (fragment instanceof ContactDetailFragment)
                {
                    Bundle arguments = fragment.getArguments();
                    if (arguments != null) {
                        // A missing ContactNumber argument becomes "", so such a fragment only
                        // matches an empty sPhone.
                        String sContactNumber = arguments.getString("ContactNumber","");
                        // The match is exact: removing "555123" pops a detail opened for "555123"
                        // but not one for "+1555123". Each matching fragment triggers one pop.
                        if (sPhone.compareTo(sContactNumber) == 0)
                        {
                            try {
                                // As in onBackPressed, popping the last detail entry brings the
                                // placeholder back.
                                if (emptyDetailPane != null && fragmentManager.getBackStackEntryCount() == 1)
                                    emptyDetailPane.setVisibility(View.VISIBLE);
                                fragmentManager.popBackStack();
                            } catch (Exception e) {
                                AppLogger.error("VERIFY", "Error: " + e.getMessage());
                            }
                        }
                    }
                }
            }
            transaction.commit();
        } catch (Throwable ex) {
            AppLogger.error("HISTORY",ex.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        AppLogger.info("VIEW","Creating Calls Fragment");

        // Inflated without attaching, as the fragment manager adds the view to the container
        // itself.
        View view = inflater.inflate(getLayoutIds(), container, false);

        // The view may be missing from the layout, which is why every later use is null-checked.
        emptyListView = view.findViewById(R.id.empty_history_list);


        // Create history list view
        historyListView = view.findViewById(R.id.ListViewHistory);

        // Set a listener to be invoked when an item in the list is clicked
        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long rowId) {
                // position of the item in the list


                if (historyCalls == null || historyCalls.size() <= position)
                    return;

                // populate contact details view
                CallHistoryModels.CallRecord eItem = historyCalls.get(position);
                Bundle arguments = new Bundle();
                arguments.putString("ContactName", eItem.name);
                // removeDetailFragment reads this "ContactNumber" key back to find the detail for
                // a removed call, so both places must use the same key.
                arguments.putString("ContactNumber", eItem.number);
                arguments.putInt("ContactDetailType", ContactDetailType.History.getValue());
                arguments.putInt("Contact", ContactDetailType.History.getValue());
                if (emptyDetailPane != null)
                    emptyDetailPane.setVisibility(View.GONE);
                BaseFragment newFragmentDetail = new ContactDetailFragment();
                // The listener is the host activity set in onAttach; it displays the detail
                // fragment for this parent with the bundle above.
                m_onItemSelectedListener.onDisplayDetailFragment(arguments, CallHistoryFragment.this,newFragmentDetail,null,true);
            }
        });

        // Create a listener that will be notified when a context menu is
        // being built
        historyListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            // Called when the context menu for the view is about to be shown. Unlike
            // on CreateOptionsMenu, this will be called every time the context menu is about to be shown.
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                // Getting info about which menu item was pressed
                AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;

                // & make sure it is available
                if (historyCalls == null) {
                    return;
                }

                // Find the call record that the list view row shows
                final CallHistoryModels.CallRecord eCurItem = historyCalls.get(adapterContextMenuInfo.position);

                // Removes the selected call from the call history
                MenuItem.OnMenuItemClickListener onMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The open detail for that number is popped first, then the service is
                        // asked to remove the record matched by number and start and end time.
                        if (eCurItem != null) {
                            removeDetailFragment(eCurItem.number);
                            CallLogService callLogService = MobileApplication.instance.callLogService;
                            if (callLogService != null) {
                                // Only this record is removed from the service here; the list is
                                // redrawn when the call log change broadcast arrives or on the
                                // next reload.
                                callLogService.removeCallRecord(eCurItem.number, eCurItem.startDate.getTime(), eCurItem.endDate.getTime());
                            }
                        }
                        // Returning true marks the menu click as handled.
                        return true;
                    }
                };
                // Set the MenuItem.OnMenuItemClickListener for the context menu
                menu.add(0, 1, 1, String.format(Locale.US,getResources().getString(R.string.context_menu_remove_call_history) +
                        (eCurItem != null ? ": " + eCurItem.number: "")
                )).setOnMenuItemClickListener(onMenuItemClickListener);

                // The menu is built fresh for each long press, so index 0 is the item just added.
                MenuItem miDelete = menu.getItem(0);
                //noinspection ConstantConditions
                SpannableString mNewTitle = new SpannableString(miDelete.getTitle());
                // The span covers the whole title, from 0 to its length, so the entire remove
                // entry is drawn in red.
                mNewTitle.setSpan(new ForegroundColorSpan(Color.RED), 0, mNewTitle.length(), 0);
                miDelete.setTitle(mNewTitle);


            }
        });



        // Only layouts with a detail pane have this placeholder; when none is present the detail
        // pane logic below is skipped.
        emptyDetailPane = view.findViewById(R.id.empty_detail_pane_text);
        if (emptyDetailPane != null)
        {
            FragmentManager fragmentManager = getChildFragmentManager();
            boolean bShowDetailPane = false;
            // An existing child in detail_pane, for example one kept across recreation, keeps the
            // placeholder hidden.
            Fragment detailFragment = fragmentManager.findFragmentById(R.id.detail_pane);
            if (detailFragment == null)
                bShowDetailPane = true;
            if (bShowDetailPane) {
                // The icon is tinted with the Watermark colour using SRC_IN, which keeps its shape
                // and replaces its colours.
                Drawable drawable = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_contact_acount_white_96dp);
                //noinspection ConstantConditions
                drawable.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.Watermark), PorterDuff.Mode.SRC_IN);
                emptyDetailPane.setVisibility(View.VISIBLE);
            }
        }

        fabDialpad = view.findViewById(R.id.fab_dialpad);
        //noinspection ConstantConditions
        fabDialpad.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The dialpad replaces the whole main pane in the parent manager, and is tagged
                // with its class name.
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                BaseFragment dialpadFragment = BaseFragment.getFragmentById(CallTypeFragment.getLayoutIds());
                transaction.replace(R.id.main_pane, dialpadFragment, dialpadFragment.getClass().getName());
                // This adds the fragment to the back stack
                transaction.addToBackStack(dialpadFragment.getClass().getName());
                // Because the transaction is on the back stack, back returns from the dialpad to
                // this history list.
                transaction.commit();
            }
        });


        return view;
    }

    @Override
    protected void registerBroadcastReceivers(final BroadcastSubscription subscription) {
        // The base class registers its own receivers first.
        super.registerBroadcastReceivers(subscription);

        AppLogger.info("CALLHISTORY","CallHistoryFragment - registerBroadcastReceivers");

        // Register callback - Whenever this broadcast is called we get called back

        subscription.subscribe("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED", new BroadcastRegistry.BroadcastCallback()
        {
            @Override
            public void receive(Intent intent)
            {
                AppLogger.debug("CALLLOG","[receive] Call Log Changed < BROADCASTID_CALL_LOG_CHANGED >");
                BaseActivity activity = getBaseActivity();
                // Same permission check as checkHistoryPermission, but it runs on every broadcast,
                // visible or not.
                if (activity != null && (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED ||
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_DENIED )) {
                    AppLogger.error("PERMISSION", "[" + getClass().getName() + "] receive() < BROADCASTID_CALL_LOG_CHANGED > -> We've not been granted the READ_CALL_LOG permission  -> requestPermissions()");//Request the permission
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        activity.currentFragment = CallHistoryFragment.this;
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG},
                                9);
                    }
                }
                AppLogger.debug("CALLHISTORY","[" + getClass().getName() + "] receive() < BROADCASTID_CALL_LOG_CHANGED > Call GetHistorySequenceCalls()");
                // The list is re-read on every call log change and the view redrawn; an empty log
                // (null) shows the empty text.
                historyCalls = getApp().callLogService.getHistorySequenceCalls();
                // fillView handles null by clearing the adapter and showing the empty text.
                fillView(historyCalls);
            }
        });
    }

    @Override
    public void refreshPage(boolean bVisible)
    {
        checkHistoryPermission(bVisible);   // This needs to be placed before calling the base class

        // By this point historyCalls has already been refreshed for a visible page.
        super.refreshPage(bVisible);

        FragmentManager fragmentManager = getChildFragmentManager();
        // The cast assumes any child in detail_pane is a BaseFragment. When a detail is open, its
        // title replaces this fragment's title in the action bar.
        BaseFragment detailFragment = (BaseFragment)fragmentManager.findFragmentById(R.id.detail_pane);
        if (detailFragment != null) {
            getBaseActivity().getSupportActionBar().setTitle(detailFragment.mTitle);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Automatic refresh in the service is switched off; this fragment reloads in onResume,
        // refreshPage and on the CALL_LOG_CHANGED broadcast.
        getApp().callLogService.setAutoRefresh(false);
        super.onActivityCreated(savedInstanceState);
    }

    public void getHistory() {

        // Unlike checkHistoryPermission, a missing permission here is only logged, not requested.
        if ((getBaseActivity() != null) && (ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED)) {
            AppLogger.error("PERMISSION", "[" + getClass().getName() + "] getHistory() -> We've not been granted the READ_CALL_LOG permission");
        }

        if (getApp() == null)
            return;
        historyCalls = getApp().callLogService.getHistorySequenceCalls();
        // A null result leaves the view as it was; onResume shows the empty message for that case.
        if (historyCalls != null)
            fillView(historyCalls);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The log line shows whether a list was loaded before this resume.
        if (historyCalls == null)
            AppLogger.debug("HISTORY"," mHistorySequenceCallElementList is EMPTY!!");

        // Here get the history from the phone
        getHistory();
        // If loading returned null, fillView was never called, so the empty-list message has to
        // be shown here.
        if (historyCalls == null &&  emptyListView != null)
        {
            AppLogger.debug("HISTORY","[onResume] SHOW EMPTY LIST MESSAGE!!");
            emptyListView.setVisibility(View.VISIBLE);
        }
        // The title is reset to "Recent" on every resume; refreshPage may later replace it with a
        // detail fragment's title.
        getBaseActivity().getSupportActionBar().setTitle(mTitle);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                           //
    // Standard requirements for a fragment - getting access to the parent activity              //
    // So that it can call some functionality in that parent activity                            //
    //                                                                                           //
    ///////////////////////////////////////////////////////////////////////////////////////////////


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnDisplayDetailFragmentListener, because row clicks hand detail
        // fragments to it; any other host makes attaching fail with ClassCastException.
        if (context instanceof BaseFragment.OnDisplayDetailFragmentListener) {
            m_onItemSelectedListener = (BaseFragment.OnDisplayDetailFragmentListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement " + this.getClass().getName() + ".OnItemSelectedListener");
        }
    }



    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment holds no reference to a detached activity.
        m_onItemSelectedListener = null;
    }

    @Override
    public boolean onBackPressed()
    {
        Boolean bRet = false;
        // The count is read before popping. A count of 1 means this pop removes the last detail,
        // so the placeholder is shown again.
        int iCount = getChildFragmentManager().getBackStackEntryCount();

        if (emptyDetailPane != null && iCount == 1)
            emptyDetailPane.setVisibility(View.VISIBLE);
        if (iCount > 0)
        {
            try
            {
                getChildFragmentManager().popBackStack();
                // Returns true only when a child entry was popped; an empty stack or a failed pop
                // returns false.
                bRet = true;
            }
            catch (Exception e)
            {
                AppLogger.error("HISTORY","onBackPressed() Failed -> error: " + e.getMessage());
            }
        }

        return bRet;
    }

    @Override
    public void hideMainPane() {
        // The list is hidden only in portrait; in other orientations it stays visible while a
        // detail is shown. The dialpad button is hidden in every orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (getView() != null) {
                View mainPaneList = getView().findViewById(R.id.ListViewHistory);
                if (mainPaneList != null) {
                    mainPaneList.setVisibility(View.GONE);
                }
            }
        }
        // INVISIBLE keeps the button's layout space, unlike GONE.
        fabDialpad.setVisibility(View.INVISIBLE);

    }

    @Override
    public void showMainPane() {
        // Restores the button and the list whatever the orientation, undoing hideMainPane.
        fabDialpad.setVisibility(View.VISIBLE);
        if (getView() != null) {
            View mainPaneList = getView().findViewById(R.id.ListViewHistory);
            if (mainPaneList != null) {
                mainPaneList.setVisibility(View.VISIBLE);
            }
        }
    }
}

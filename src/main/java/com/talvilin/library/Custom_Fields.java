/*
 * Fetches custom field definitions from a SOAP service on a background task, clears the stored
 * settings for field slots the response lacks, and shows the fields in a pull-to-refresh list.
 * onResume starts the first fetch only while no task exists, and later fetches come from pulling
 * the list down. FetchCustomFieldsTask builds its token from the stored source key and pin. Its
 * onPostExecute marks fields as fetched, updates the database, fills or refreshes the adapter, and
 * then posts LOAD_CUSTOM_FIELDS to WeakHandler, which hides the progress bar and sets the
 * empty-list text.
 */
package com.talvilin.library;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvilin.library.classes.CustomFieldArrayAdapter;
import com.talvilin.library.classes.PullToRefreshListView;
import com.talvilin.library.classes.SoapSecurityToken;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.pulltorefresh.PullToRefreshBase;
import com.talvilin.library.soap.SoapCustomFields;
import com.talvilin.library.soap.SoapService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;

public class Custom_Fields extends Activity
{
    private final String TAG = Custom_Fields.class.getSimpleName();

    /**
     * Sets how many slots, custom1 upward, updateCustomFieldsDb walks. The switches in
     * setCustomFieldKey and setCustomFieldBool only cover custom1 to custom20, so any label past
     * custom20 matches no case and writes nothing.
     */
    public static final int MAX_NUMBER_OF_CUSTOM_FIELDS = 20;

    private AppSettings mApp;
    private Context parent;

    /**
     * Holds the activity only through a WeakReference, so a queued message does not keep a
     * finished activity alive.
     */
    private WeakHandler mHandler;
    private CustomFieldArrayAdapter mAdapter;
    private PullToRefreshListView mCustomFieldsList;
    private ProgressBar mDbProgress;
    private TextView mEmpty;

    private static final int LOAD_CUSTOM_FIELDS = 0;
    /**
     * Stays null until the first fetch starts. onResume checks it, so coming back to the activity
     * does not start another fetch on its own.
     */
    private AsyncTask<Void, Void, ArrayList<SoapCustomFields>> mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.custom_fields);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_terminal);
        
        parent = this;
        mApp = (AppSettings) getApplication();
        mHandler = new WeakHandler(this);

        initUI();
    }// end onCreate()

    @Override
    protected void onResume()
    {
        super.onResume();
        if (mTask == null)
        {
        	mTask = new FetchCustomFieldsTask().execute();
            // Shows the refresh indicator during the first fetch. onRefreshComplete in
            // onPostExecute hides it again.
            mCustomFieldsList.setRefreshing();
        }
    }

    private void initUI()
    {
        ((TextView)findViewById(R.id.mytitle)).setText(R.string.custom_fields);
        mCustomFieldsList = (PullToRefreshListView) findViewById(R.id.ptr_list_custom_fields);
        mEmpty = (TextView) findViewById(R.id.empty_list_custom_fields);
        mDbProgress = (ProgressBar) findViewById(R.id.list_progress_custom_fields);

        mCustomFieldsList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
        {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // A pull-down starts a new task and replaces the mTask reference without
                // cancelling any task that is still running.
                mTask = new FetchCustomFieldsTask().execute();

            }
        });
    }// end initUI()

    /**
     * Walks slots custom1 to custom20, with j pointing at the next unmatched entry of
     * customFields. A slot equal to that entry's field advances j and keeps its settings. Every
     * other slot has its key set to an empty string and its flag set to false. An empty list
     * clears all 20 slots, and a null list throws at size().
     */
    private void updateCustomFieldsDb(ArrayList<SoapCustomFields> customFields)
    {
        String _customFieldLabel = null;

        int i = 0;
        int j = 0;
        for(i = 0; i < Custom_Fields.MAX_NUMBER_OF_CUSTOM_FIELDS; i++)
        {
            _customFieldLabel = "custom" + (i + 1);

            if(j < customFields.size())
            {
                // Matching only works when the list is sorted by slot number. For [custom2,
                // custom5], custom1, custom3, custom4 and custom6 to custom20 are cleared. For
                // [custom5, custom2], custom2 is cleared too, because after custom5 matches, j
                // points at custom2 while i has already passed it.
                if(_customFieldLabel.equals(customFields.get(j).getField()))
                    j++;
                else
                {
                    setCustomFieldKey(_customFieldLabel, "");
                    setCustomFieldBool(_customFieldLabel, false);
                }// end if
            }
            else
            {
                setCustomFieldKey(_customFieldLabel, "");
                setCustomFieldBool(_customFieldLabel, false);
            }// end if
        }// end for i
    }// end updateCustomFieldsDb()

    /**
     * Maps a slot label such as custom7 to the setting name customFieldKey7 and stores the value
     * there. A label that matches no case writes nothing.
     */
    private void setCustomFieldKey(String customFieldLabel, String customFieldKey)
    {
        DBWrapper db = mApp.getDBWrapper();

        switch(customFieldLabel)
        {
            case "custom1":
                db.updateSetting("customFieldKey1", customFieldKey);
                break;

            case "custom2":
                db.updateSetting("customFieldKey2", customFieldKey);
                break;

            case "custom3":
                db.updateSetting("customFieldKey3", customFieldKey);
                break;

            case "custom4":
                db.updateSetting("customFieldKey4", customFieldKey);
                break;

            case "custom5":
                db.updateSetting("customFieldKey5", customFieldKey);
                break;

            case "custom6":
                db.updateSetting("customFieldKey6", customFieldKey);
                break;

            case "custom7":
                db.updateSetting("customFieldKey7", customFieldKey);
                break;

            case "custom8":
                db.updateSetting("customFieldKey8", customFieldKey);
                break;

            case "custom9":
                db.updateSetting("customFieldKey9", customFieldKey);
                break;

            case "custom10":
                db.updateSetting("customFieldKey10", customFieldKey);
                break;

            case "custom11":
                db.updateSetting("customFieldKey11", customFieldKey);
                break;

            case "custom12":
                db.updateSetting("customFieldKey12", customFieldKey);
                break;

            case "custom13":
                db.updateSetting("customFieldKey13", customFieldKey);
                break;

            case "custom14":
                db.updateSetting("customFieldKey14", customFieldKey);
                break;

            case "custom15":
                db.updateSetting("customFieldKey15", customFieldKey);
                break;

            case "custom16":
                db.updateSetting("customFieldKey16", customFieldKey);
                break;

            case "custom17":
                db.updateSetting("customFieldKey17", customFieldKey);
                break;

            case "custom18":
                db.updateSetting("customFieldKey18", customFieldKey);
                break;

            case "custom19":
                db.updateSetting("customFieldKey19", customFieldKey);
                break;

            case "custom20":
                db.updateSetting("customFieldKey20", customFieldKey);
                break;
        }// end switch
    }// end setCustomFieldKey()

    /**
     * Uses the same label-to-slot mapping, but writes to customFieldBoolN. The flag is stored as
     * the text "true" or "false" produced by Boolean.toString.
     */
    private void setCustomFieldBool(String customFieldLabel, boolean customFieldBool)
    {
        DBWrapper db = mApp.getDBWrapper();

        switch(customFieldLabel)
        {
            case "custom1":
                db.updateSetting("customFieldBool1", Boolean.toString(customFieldBool));
                break;

            case "custom2":
                db.updateSetting("customFieldBool2", Boolean.toString(customFieldBool));
                break;

            case "custom3":
                db.updateSetting("customFieldBool3", Boolean.toString(customFieldBool));
                break;

            case "custom4":
                db.updateSetting("customFieldBool4", Boolean.toString(customFieldBool));
                break;

            case "custom5":
                db.updateSetting("customFieldBool5", Boolean.toString(customFieldBool));
                break;

            case "custom6":
                db.updateSetting("customFieldBool6", Boolean.toString(customFieldBool));
                break;

            case "custom7":
                db.updateSetting("customFieldBool7", Boolean.toString(customFieldBool));
                break;

            case "custom8":
                db.updateSetting("customFieldBool8", Boolean.toString(customFieldBool));
                break;

            case "custom9":
                db.updateSetting("customFieldBool9", Boolean.toString(customFieldBool));
                break;

            case "custom10":
                db.updateSetting("customFieldBool10", Boolean.toString(customFieldBool));
                break;

            case "custom11":
                db.updateSetting("customFieldBool11", Boolean.toString(customFieldBool));
                break;

            case "custom12":
                db.updateSetting("customFieldBool12", Boolean.toString(customFieldBool));
                break;

            case "custom13":
                db.updateSetting("customFieldBool13", Boolean.toString(customFieldBool));
                break;

            case "custom14":
                db.updateSetting("customFieldBool14", Boolean.toString(customFieldBool));
                break;

            case "custom15":
                db.updateSetting("customFieldBool15", Boolean.toString(customFieldBool));
                break;

            case "custom16":
                db.updateSetting("customFieldBool16", Boolean.toString(customFieldBool));
                break;

            case "custom17":
                db.updateSetting("customFieldBool17", Boolean.toString(customFieldBool));
                break;

            case "custom18":
                db.updateSetting("customFieldBool18", Boolean.toString(customFieldBool));
                break;

            case "custom19":
                db.updateSetting("customFieldBool19", Boolean.toString(customFieldBool));
                break;

            case "custom20":
                db.updateSetting("customFieldBool20", Boolean.toString(customFieldBool));
                break;
        }// end switch
    }// end setCustomFieldBool()

    /**
     * Runs on the UI thread through WeakHandler after a fetch has been applied. It leaves the
     * adapter alone and only hides the progress bar and sets mEmpty's text.
     */
    private void refreshCustomFieldsList()
    {
        mDbProgress.setVisibility(View.GONE);
        mEmpty.setText(R.string.text_emptyList);
    }// end refreshCustomFieldsList()

    /**
     * Declared static so it carries no implicit reference to the enclosing activity. Its only link
     * to the activity is mTarget.
     */
    private static class WeakHandler extends Handler
    {
        private final WeakReference<Custom_Fields> mTarget;

        WeakHandler(Custom_Fields from)
        {
            mTarget = new WeakReference<Custom_Fields>(from);
        }

        @Override
        public void handleMessage(Message msg)
        {
            Custom_Fields from = mTarget.get();

            // The activity has already been garbage-collected, so the message is dropped.
            if (from == null)
                return;

            switch(msg.what)
            {
                case LOAD_CUSTOM_FIELDS:
                    from.refreshCustomFieldsList();
                    break;
            }// end switch
        }// end handleMessage()
    }// end WeakHandler()

    private class FetchCustomFieldsTask extends AsyncTask<Void, Void, ArrayList<SoapCustomFields>>
    {
        @Override
        protected ArrayList<SoapCustomFields> doInBackground(Void... params)
        {
            DBWrapper db = mApp.getDBWrapper();
            SoapSecurityToken token = new SoapSecurityToken(db.getSetting("sourceKey"), db.getSetting("sourcePin"));

            Hashtable<String, Object> map = new Hashtable<String , Object>();
            map.put("token", token);

            SoapService service = new SoapService(mApp);
            return service.fetchCustomFields(map);
        }// end doInBackground()

        @Override
        protected void onPostExecute(ArrayList<SoapCustomFields> customFieldsList)
        {
            // Runs on the UI thread. The fetched flag is written and the pull indicator cleared
            // before the result is applied to the database and the list.
            mApp.getDBWrapper().updateSetting("customFieldsFetched", Boolean.toString(true));
            mCustomFieldsList.onRefreshComplete();
            // Each slot the response lacks costs two settings writes, so this can make up to 40
            // database updates on the UI thread.
            updateCustomFieldsDb(customFieldsList);

            if (!isCancelled())
            {
                // The first result creates the adapter and attaches it to the list. Later results
                // replace the adapter's contents and show a toast, so the toast appears only for
                // fetches after the first load.
                if (mAdapter == null)
                {
                        /*INITIALIZE ADAPTER*/
                    mAdapter = new CustomFieldArrayAdapter(Custom_Fields.this, mApp, customFieldsList);
                    mCustomFieldsList.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }
                else
                {
                        /*UPDATE DATA SET*/
                    mAdapter.clear();
                    mAdapter.addAll(customFieldsList);
                    mAdapter.notifyDataSetChanged();
                    Toast.makeText(Custom_Fields.this, R.string.toast_listUpdated, Toast.LENGTH_SHORT).show();
                }// end if
                // Sent last, so the progress bar is hidden only after the adapter holds the new
                // data.
                mHandler.sendEmptyMessage(LOAD_CUSTOM_FIELDS);
            }// end if
        }// end onPostExecute()
    }// end FetchCustomFieldsTask()
}// end Custom_Fields()

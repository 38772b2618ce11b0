/*
 * Links a list of SoapCustomFields rows, each a checkbox and a label, to settings in the app's
 * database. Each time getView binds a row, it first stores the field's name under customFieldKeyN
 * and then reads customFieldBoolN to set the checkbox. Tapping the row writes the opposite of the
 * checkbox's current state to customFieldBoolN and then flips the checkbox. The field identifier
 * "customN", with N from 1 to 20, picks the N in both setting names; any other identifier makes
 * every helper skip its database access, so that row always shows unchecked and never saves. All
 * three helpers use the DBWrapper from the AppSettings application given to the constructor.
 */
package com.talvilin.library.classes;

import android.app.Activity;
import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talvilin.library.AppSettings;
import com.talvilin.library.R;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.soap.SoapCustomFields;

import java.util.ArrayList;

public class CustomFieldArrayAdapter extends ArrayAdapter<SoapCustomFields> {
    public final String TAG = CustomFieldArrayAdapter.class.getSimpleName();

    /**
     * This is the same list handed to the ArrayAdapter superclass, and getView reads it directly
     * by position.
     */
    private ArrayList<SoapCustomFields> items;
    private Activity context;
    private AppSettings mApp;

    /**
     * The app argument is cast to AppSettings, so passing any other Application subclass throws
     * ClassCastException here rather than later.
     */
    public CustomFieldArrayAdapter(Activity context, Application app, ArrayList<SoapCustomFields> items) {
        super(context, R.layout.custom_fields_row, items);

        this.context = context;
        this.items = items;
        this.mApp = (AppSettings)app;
    }

    /**
     * Kept on each row through setTag so that a recycled row can reuse its checkbox and label
     * without calling findViewById again.
     */
    static class ViewHolder {
        CheckBox checkBox;
        TextView  field;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder viewHolder;

        // A fresh row is inflated only when the list supplies no view to recycle. A recycled view
        // still carries the state of its last position, so everything below is set again on every
        // call.
        if (v == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            // The row is inflated with a null parent, so the row layout is not attached to the
            // list here; the ListView attaches the returned view itself.
            v = inflater.inflate(R.layout.custom_fields_row, null);

            viewHolder = new ViewHolder();
            viewHolder.checkBox = (CheckBox) v.findViewById(R.id.custom_fields_cb);
            viewHolder.field = (TextView) v.findViewById(R.id.custom_fields_name);

            v.setTag(viewHolder);
        }

        viewHolder = (ViewHolder) v.getTag();
        final SoapCustomFields field = items.get(position);

        // The field's name is written on every bind, not only once, so scrolling back and forth
        // rewrites the same setting. It happens before the checkbox is read, but the two use
        // separate keys and do not depend on each other.
        updateCustomFieldKeyDb(field);
        // The checkbox is made non-clickable, so a tap on it does not flip it by itself. Only the
        // row's listener below changes it, and that listener also writes the database, which keeps
        // the two in step.
        viewHolder.checkBox.setClickable(false);
        viewHolder.checkBox.setChecked(isCustomFieldSet(field.getField()));
        viewHolder.field.setText(field.getName());

        // A new listener replaces the old one on each bind, and it captures this position's field.
        // For example, tapping a "custom3" row that shows checked writes "false" to
        // customFieldBool3 and then unchecks the box.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view passed to onClick is the row itself, whose tag holds the ViewHolder set
                // when it was inflated.
                ViewHolder viewHolder = (ViewHolder) v.getTag();

                //Save the toggled value
                updateCustomFieldBoolDb(field.getField(), !viewHolder.checkBox.isChecked());

                //Update the view
                viewHolder.checkBox.setChecked(!viewHolder.checkBox.isChecked());
            }
        });

        return v;
    }

    /**
     * Returns T/F if the custom field is set (true) or not (false).
     * @param key   Custom field to check, e.g. "custom1"
     */
    private boolean isCustomFieldSet(String key) {
        // The lookup goes through the application's single DBWrapper on every call. getView calls
        // this method each time a row is bound.
        DBWrapper db = mApp.getDBWrapper();
        // This stays false when the key matches no case below. Because Boolean.parseBoolean
        // returns true only for "true" in any letter case, a missing (null) or unrecognized stored
        // setting also reads as unchecked.
        boolean  value = false;

        // A switch on a String throws NullPointerException if key is null, so
        // SoapCustomFields.getField must return a value. Matching is exact and case-sensitive:
        // "Custom1" or "custom21" falls through every case.
        switch (key) {
            case "custom1":
                value = Boolean.parseBoolean(db.getSetting("customFieldBool1"));
                break;
            case "custom2":
                value = Boolean.parseBoolean(db.getSetting("customFieldBool2"));
                break;
            case "custom3":
                value = Boolean.parseBoolean(db.getSetting("customFieldBool3"));
                break;
            case "custom4":
                value = Boolean.parseBoolean(db.getSetting("customFieldBool4"));
                break;
            case "custom5":
                value = Boolean.parseBoolean(db.getSetting("customFieldBool5"));
                break;
            case "custom6":
                value = Boolean.parseBoolean(db.getSetting("customFieldBool6"));
                break;
            case "custom7":
                value = Boolean.parseBoolean(db.getSetting("customFieldBool7"));
                break;
            case "custom8":
                value = Boolean.parseBoolean(db.getSetting("customFieldBool8"));
                break;
            case "custom9":
                value = Boolean.parseBoolean(db.getSetting("customFieldBool9"));
                break;
            case "custom10":
                value = Boolean.parseBoolean(db.getSetting("customFieldBool10"));
                break;
            case "custom11":
                value = Boolean.parseBoolean(db.getSetting("customFieldBool11"));
                break;
            case "custom12":
                value = Boolean.parseBoolean(db.getSetting("customFieldBool12"));
                break;
            case "custom13":
                value = Boolean.parseBoolean(db.getSetting("customFieldBool13"));
                break;
            case "custom14":
                value = Boolean.parseBoolean(db.getSetting("customFieldBool14"));
                break;
            case "custom15":
                value = Boolean.parseBoolean(db.getSetting("customFieldBool15"));
                break;
            case "custom16":
                value = Boolean.parseBoolean(db.getSetting("customFieldBool16"));
                break;
            case "custom17":
                value = Boolean.parseBoolean(db.getSetting("customFieldBool17"));
                break;
            case "custom18":
                value = Boolean.parseBoolean(db.getSetting("customFieldBool18"));
                break;
            case "custom19":
                value = Boolean.parseBoolean(db.getSetting("customFieldBool19"));
                break;
            case "custom20":
                value = Boolean.parseBoolean(db.getSetting("customFieldBool20"));
                break;
        }

        return value;
    }

    /**
     * Stores the field's display name in the database under customFieldKeyX, where X
     * is the number of the custom field.
     * @param field Custom field to store
     */
    private void updateCustomFieldKeyDb(SoapCustomFields field) {
        // getView calls this method before isCustomFieldSet, but the two read and write different
        // setting names.
        DBWrapper db       = mApp.getDBWrapper();
        String    key      = field.getField();
        String    formatKey = field.getName();
        // The display name is saved exactly as SoapCustomFields.getName returns it, with no
        // formatting applied.
        String    toSave   = formatKey;

        // As in isCustomFieldSet, only "custom1" through "custom20" match; any other identifier
        // skips the write entirely.
        switch (key) {
            case "custom1":
                db.updateSetting("customFieldKey1", toSave);
                break;
            case "custom2":
                db.updateSetting("customFieldKey2", toSave);
                break;
            case "custom3":
                db.updateSetting("customFieldKey3", toSave);
                break;
            case "custom4":
                db.updateSetting("customFieldKey4", toSave);
                break;
            case "custom5":
                db.updateSetting("customFieldKey5", toSave);
                break;
            case "custom6":
                db.updateSetting("customFieldKey6", toSave);
                break;
            case "custom7":
                db.updateSetting("customFieldKey7", toSave);
                break;
            case "custom8":
                db.updateSetting("customFieldKey8", toSave);
                break;
            case "custom9":
                db.updateSetting("customFieldKey9", toSave);
                break;
            case "custom10":
                db.updateSetting("customFieldKey10", toSave);
                break;
            case "custom11":
                db.updateSetting("customFieldKey11", toSave);
                break;
            case "custom12":
                db.updateSetting("customFieldKey12", toSave);
                break;
            case "custom13":
                db.updateSetting("customFieldKey13", toSave);
                break;
            case "custom14":
                db.updateSetting("customFieldKey14", toSave);
                break;
            case "custom15":
                db.updateSetting("customFieldKey15", toSave);
                break;
            case "custom16":
                db.updateSetting("customFieldKey16", toSave);
                break;
            case "custom17":
                db.updateSetting("customFieldKey17", toSave);
                break;
            case "custom18":
                db.updateSetting("customFieldKey18", toSave);
                break;
            case "custom19":
                db.updateSetting("customFieldKey19", toSave);
                break;
            case "custom20":
                db.updateSetting("customFieldKey20", toSave);
                break;
        }
    }

    /**
     * Will update the boolean field in database.
     * i.e.  updateCustomFieldBoolDb("custom1", true); will set customFieldBool1 to "true".
     * @param field Key to specify field
     * @param value True/false value to write to db.
     */
    private void updateCustomFieldBoolDb(String field, boolean value) {
        // Only the row click listener calls this method, with the negation of the checkbox state
        // it read just before.
        DBWrapper db = mApp.getDBWrapper();

        // The boolean is stored as the text "true" or "false", which is the form isCustomFieldSet
        // reads back with Boolean.parseBoolean.
        switch (field) {
            case "custom1":
                db.updateSetting("customFieldBool1", Boolean.toString(value));
                break;
            case "custom2":
                db.updateSetting("customFieldBool2", Boolean.toString(value));
                break;
            case "custom3":
                db.updateSetting("customFieldBool3", Boolean.toString(value));
                break;
            case "custom4":
                db.updateSetting("customFieldBool4", Boolean.toString(value));
                break;
            case "custom5":
                db.updateSetting("customFieldBool5", Boolean.toString(value));
                break;
            case "custom6":
                db.updateSetting("customFieldBool6", Boolean.toString(value));
                break;
            case "custom7":
                db.updateSetting("customFieldBool7", Boolean.toString(value));
                break;
            case "custom8":
                db.updateSetting("customFieldBool8", Boolean.toString(value));
                break;
            case "custom9":
                db.updateSetting("customFieldBool9", Boolean.toString(value));
                break;
            case "custom10":
                db.updateSetting("customFieldBool10", Boolean.toString(value));
                break;
            case "custom11":
                db.updateSetting("customFieldBool11", Boolean.toString(value));
                break;
            case "custom12":
                db.updateSetting("customFieldBool12", Boolean.toString(value));
                break;
            case "custom13":
                db.updateSetting("customFieldBool13", Boolean.toString(value));
                break;
            case "custom14":
                db.updateSetting("customFieldBool14", Boolean.toString(value));
                break;
            case "custom15":
                db.updateSetting("customFieldBool15", Boolean.toString(value));
                break;
            case "custom16":
                db.updateSetting("customFieldBool16", Boolean.toString(value));
                break;
            case "custom17":
                db.updateSetting("customFieldBool17", Boolean.toString(value));
                break;
            case "custom18":
                db.updateSetting("customFieldBool18", Boolean.toString(value));
                break;
            case "custom19":
                db.updateSetting("customFieldBool19", Boolean.toString(value));
                break;
            case "custom20":
                db.updateSetting("customFieldBool20", Boolean.toString(value));
                break;
        }
    }
}

/*
 * Lets the user pick one entry of GeofenceRepository.getMyGperList from a spinner and a date
 * range, previews how many stored location records fall on each day, and builds a JSON export in
 * which each record's position is encrypted. The preview publishes its results into static fields:
 * member usn, group, record count, JSON text, file name, save date and range. SaveClickListener,
 * SaveConfirmListener and SaveTask read those fields later, so a save sends whatever the latest
 * preview produced. Date picks go through isValidRange before the stored range changes. The save
 * button is a static view shared with those listeners, which swap its label and click handler
 * after a save.
 */
package com.vellario.android.gper.global;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationSaveSetting extends Activity {
    /**
     * Member usn whose records are previewed and saved; each preview overwrites it and SaveTask
     * sends it with the save.
     */
    static int usn;

    static String groupName = "";
    static File exportFile;
    /**
     * Months are kept 1-based, so every call to Calendar or DatePickerDialog subtracts 1 first.
     */
    static int fromYear, fromMonth, fromDay;
    static int toYear, toMonth, toDay;
    /**
     * Static so the save chain, which reaches this activity only through its stored listeners, can
     * relabel this view and replace its click handler; it refers to the view from the most recent
     * onCreate.
     */
    static TextView saveButton;
    /**
     * saveFileName, saveDate and locationJson hold the latest preview's file name, save time and
     * JSON payload. SaveTask sends them and names the export file with saveFileName.
     */
    static String saveFileName = "";
    static long saveDate;
    static String locationJson = "";
    /**
     * Record count of the latest preview; SaveClickListener offers no save when it is 0.
     */
    static int locationCount;
    /**
     * Group of the latest preview; SaveTask sends its GroupSn.
     */
    static Group selectedGroup;

    /**
     * Set by SaveConfirmListener while SaveTask runs and dismissed in SaveTask.onPostExecute.
     */
    ProgressDialog progressDialog = null;
    /**
     * Spinner positions follow the order of getMyGperList, and updatePreview and SaveTask index a
     * freshly read list by this position.
     */
    Spinner memberSpinner;

    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtil.setStrictMode();

        setContentView(R.layout.popup_location_save);

        // Stores the current time as LAST_MAIN_LAUNCH in the private mypref preferences; commit
        // writes it before continuing.
        prefs = getSharedPreferences("mypref", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("LAST_MAIN_LAUNCH", new Date().getTime());
        editor.commit();

        // The USN intent extra picks the member to preselect, falling back to the session's own
        // usn when the extra is absent.
        usn = getIntent().getIntExtra("USN", SessionState.getUsn(LocationSaveSetting.this));

        memberSpinner = (Spinner)findViewById(R.id.spinner_member);
        TextView tvFromDate = (TextView) findViewById(R.id.text_from_date);
        TextView tvToDate = (TextView) findViewById(R.id.text_to_date);
        TextView tvViewLocation = (TextView) findViewById(R.id.text_get_location);

        TextView tvCancel = (TextView) findViewById(R.id.menu_cancel);
        saveButton = (TextView) findViewById(R.id.menu_save);
        TextView tvDisabled = (TextView) findViewById(R.id.menu_disabled);
        // Hidden until a preview runs; updatePreview and the view-location handler show it and
        // hide menu_disabled.
        saveButton.setVisibility(View.GONE);

        tvCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        long currentLong = new Date().getTime();
        Calendar cal = Calendar.getInstance();
        // default range starts ten days ago
        cal.setTimeInMillis(currentLong - 864000000L);

        // Calendar months are 0-based, hence the + 1. Example: on day 15 of a month, the default
        // range runs from day 5 to day 15 of that month.
        fromYear = cal.get(Calendar.YEAR);
        fromMonth = cal.get(Calendar.MONTH) + 1;
        fromDay = cal.get(Calendar.DAY_OF_MONTH);

        cal.setTimeInMillis(currentLong);

        toYear = cal.get(Calendar.YEAR);
        toMonth = cal.get(Calendar.MONTH) + 1;
        toDay = cal.get(Calendar.DAY_OF_MONTH);

        tvFromDate.setText(fromYear + "." + fromMonth + "." + fromDay);
        tvToDate.setText(toYear + "." + toMonth + "." + toDay);

        // Labels follow list order, and the last entry whose Usn equals usn is preselected. With
        // no match, position 0 stays selected.
        ArrayList<Group> myGperList = GeofenceRepository.getMyGperList(this);

        String[] associateList = new String[myGperList.size()];

        int selected = 0;

        for(int i = 0; i < associateList.length; i++) {
            associateList[i] = myGperList.get(i).Name;

            if(myGperList.get(i).Usn == usn)
            {
                selected = i;
            }
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_dropdown_item, associateList);

        spinnerArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        memberSpinner.setAdapter(spinnerArrayAdapter);
        memberSpinner.setSelection(selected);

        // Each member change reruns the preview and restores the Save label and saveClickListener,
        // undoing the Go button that GoButtonListener installs after a save.
        memberSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                updatePreview();
                saveButton.setOnClickListener(saveClickListener);
                saveButton.setText(getString(R.string.Common_Save));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        tvFromDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // DatePickerDialog expects a 0-based month, hence fromMonth - 1; toDateListener
                // gets the same treatment.
                new DatePickerDialog(LocationSaveSetting.this, fromDateListener, fromYear, fromMonth - 1, fromDay).show();
            }
        });

        tvToDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new DatePickerDialog(LocationSaveSetting.this, toDateListener, toYear, toMonth - 1, toDay).show();
            }
        });

        // Builds the same export data as updatePreview but labels days with format 4 and ' : '
        // separators, also sets groupName, and adds its chips after any already in flow_layout.
        tvViewLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ArrayList<LocationInfo2> locationList = new ArrayList<LocationInfo2>();

                locationList.clear();

                long startMillis = 0;
                long endMillis = 0;

                Calendar cal = Calendar.getInstance();
                // The range runs from 00:00:00.000 on the start day to 23:59:59.999 on the end day
                // in local time.
                cal.set(fromYear, fromMonth - 1, fromDay, 0, 0, 0);
                // Calendar.set leaves the millisecond field from getInstance untouched, so it is
                // set explicitly; otherwise the bounds would carry up to 999 stray milliseconds.
                cal.set(Calendar.MILLISECOND, 0);
                startMillis = cal.getTimeInMillis();

                cal.set(toYear, toMonth - 1, toDay, 23, 59, 59);
                cal.set(Calendar.MILLISECOND, 999);
                endMillis = cal.getTimeInMillis();

                ArrayList<Group> myGperList = GeofenceRepository.getMyGperList(LocationSaveSetting.this);
                // The list is read again and indexed by spinner position, so it must come back in
                // the same order as the one built in onCreate.
                Group group = myGperList.get(memberSpinner.getSelectedItemPosition());

                int selectedUsn = group.Usn;

                locationList = GeofenceRepository.getLocationList(LocationSaveSetting.this, selectedUsn, startMillis, endMillis);

                String prevDate = "";
                String dateCount = "";
                int count = 0;

                String SECRET_KEY = "DECRYPT_KEY_PLACEHOLDER";


                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();

                // locationCount is the raw record count that SaveClickListener checks before
                // offering a save.
                locationCount = locationList.size();

                for(int i = 0; i < locationList.size(); i++) {
                    // Latitude, longitude and regDate are joined with slashes and encrypted into
                    // LocationCrypto; accuracy, provider and the dates stay in plain JSON.
                    String encLocData = CryptoUtil.encrypt(SECRET_KEY, locationList.get(i).latitude + "/" + locationList.get(i).longitude + "/" + locationList.get(i).regDate);
                    String curDate = AppUtil.setDateToDisp(LocationSaveSetting.this, locationList.get(i).inDate, 4);

                    // Only consecutive records with the same display date form one group, and a
                    // group is flushed when the date changes. A date that reappears later
                    // therefore gets a second entry.
                    if(!prevDate.equals("") && !prevDate.equals(curDate)) {
                        dateCount += prevDate + " : " + count + getString(R.string.famy_string_0336) + ", ";
                        count = 0;
                    }

                    count++;

                    JSONObject obj = new JSONObject();

                    try {
                        obj.put("Accuracy", locationList.get(i).accuracy);
                        obj.put("Provider", locationList.get(i).provider);
                        obj.put("InDate", locationList.get(i).inDate);
                        obj.put("OutDate", locationList.get(i).outDate);
                        obj.put("RegDate", locationList.get(i).regDate);
                        obj.put("LocationCrypto", encLocData);

                        // Puts by index i. If an earlier record threw, org.json fills the skipped
                        // slot with null when a later index is put.
                        jsonArray.put(i, obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    prevDate = curDate;
                }

                saveDate = new Date().getTime();
                // The name is the group name followed by the start and end in AppUtil format 14,
                // joined by underscores; SaveTask names the export file with it and the success
                // message shows it.
                saveFileName = group.Name + "_" + AppUtil.setDateToDisp(LocationSaveSetting.this, startMillis, 14) + "_" + AppUtil.setDateToDisp(LocationSaveSetting.this, endMillis, 14);

                try {
                    jsonObject.put("Name", group.Name);
                    jsonObject.put("ImgName", group.ImgName);
                    jsonObject.put("Path", group.Path);
                    jsonObject.put("SaveDate", saveDate);
                    jsonObject.put("SaveName", saveFileName);
                    jsonObject.put("LocationList", jsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String tempData = jsonObject.toString();

                // Flushes the last day's group. With no records, this still produces one entry
                // with an empty date and a count of 0.
                dateCount += prevDate + " : " + count + getString(R.string.famy_string_0336);

                FlowLayout flowLayout = (FlowLayout)findViewById(R.id.flow_layout);

                // Splitting on ', ' relies on neither the date text nor famy_string_0336
                // containing that separator.
                String[] dateCountArr = dateCount.split(", ");

                for(int i = 0; i < dateCountArr.length; i++) {
                    TextView tvDate = new TextView(LocationSaveSetting.this);

                    tvDate.setText(dateCountArr[i]);
                    tvDate.setTextColor(Color.parseColor("#ff0000"));
                    tvDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    tvDate.setIncludeFontPadding(false);
                    tvDate.setPadding(20, 20, 20, 20);
                    tvDate.setBackground(getResources().getDrawable(R.drawable.button_alpha_outline));
                    // setBackgroundColor after setBackground replaces the drawable, so the chip
                    // shows solid blue.
                    tvDate.setBackgroundColor(Color.BLUE);

                    FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(20, 20);

                    tvDate.setLayoutParams(lp);

                    flowLayout.addView(tvDate);
                }

                // Publishes the results for the save chain; this handler is the only place that
                // sets groupName.
                usn = selectedUsn;
                groupName = group.Name;
                locationJson = tempData;
                selectedGroup = group;

                TextView tvSave = (TextView) findViewById(R.id.menu_save);
                TextView tvDisabled = (TextView) findViewById(R.id.menu_disabled);
                tvSave.setVisibility(View.VISIBLE);
                tvDisabled.setVisibility(View.GONE);
            }

        });

        saveButton.setOnClickListener(saveClickListener);

        updatePreview();
    }


    @Override
    protected void onResume() {
        super.onResume();

        AppUtil.ApplicationRestart(this);
    }

    /**
     * Recomputes the export for the spinner's member and the stored range. It reads the records,
     * encrypts their positions into a JSON document and shows one chip per day with its count. It
     * then publishes usn, locationJson, selectedGroup, locationCount, saveFileName and saveDate
     * for the save chain. The repository is read directly on the calling thread.
     */
    private void updatePreview() {
        ArrayList<LocationInfo2> locationList = new ArrayList<LocationInfo2>();

        long startMillis = 0;
        long endMillis = 0;

        Calendar cal = Calendar.getInstance();
        cal.set(fromYear, fromMonth - 1, fromDay, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        startMillis = cal.getTimeInMillis();

        cal.set(toYear, toMonth - 1, toDay, 23, 59, 59);
        cal.set(Calendar.MILLISECOND, 999);
        endMillis = cal.getTimeInMillis();

        ArrayList<Group> myGperList = GeofenceRepository.getMyGperList(LocationSaveSetting.this);
        Group group = myGperList.get(memberSpinner.getSelectedItemPosition());
        int selectedUsn = group.Usn;
        locationList = GeofenceRepository.getLocationList(LocationSaveSetting.this, selectedUsn, startMillis, endMillis);

        String prevDate = "";
        String dateCount = "";
        int count = 0;

        String SECRET_KEY = "DECRYPT_KEY_PLACEHOLDER";

        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        locationCount = locationList.size();

        for(int i = 0; i < locationList.size(); i++) {
            String encLocData = CryptoUtil.encrypt(SECRET_KEY, locationList.get(i).latitude + "/" + locationList.get(i).longitude + "/" + locationList.get(i).regDate);
            // Format 22 must produce a date without spaces, because each chip entry is later split
            // on a single space into date and count.
            String curDate = AppUtil.setDateToDisp(LocationSaveSetting.this, locationList.get(i).inDate, 22);

            if(!prevDate.equals("") && !prevDate.equals(curDate)) {
                // Entries take the form 'date count', separated by ', '. Example: two records on
                // day D1 and one on D2 give 'D1 2, D2 1'.
                dateCount += prevDate + " " + count + ", ";
                count = 0;
            }

            count++;

            JSONObject obj = new JSONObject();

            try {
                obj.put("Accuracy", locationList.get(i).accuracy);
                obj.put("Provider", locationList.get(i).provider);
                obj.put("InDate", locationList.get(i).inDate);
                obj.put("OutDate", locationList.get(i).outDate);
                obj.put("RegDate", locationList.get(i).regDate);
                obj.put("LocationCrypto", encLocData);

                jsonArray.put(i, obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            prevDate = curDate;
        }

        saveDate = new Date().getTime();
        saveFileName = group.Name + "_" + AppUtil.setDateToDisp(LocationSaveSetting.this, startMillis, 14) + "_" + AppUtil.setDateToDisp(LocationSaveSetting.this, endMillis, 14);

        try {
            jsonObject.put("Name", group.Name);
            jsonObject.put("ImgName", group.ImgName);
            jsonObject.put("Path", group.Path);
            jsonObject.put("SaveDate", saveDate);
            jsonObject.put("SaveName", saveFileName);
            jsonObject.put("LocationList", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String tempData = jsonObject.toString();

        // Keeps an empty range from producing an entry; dateCount then stays empty, and the check
        // below shows no chips.
        if(count > 0) {
            dateCount += prevDate + " " + count;
        }

        FlowLayout flowLayout = (FlowLayout)findViewById(R.id.flow_layout);
        // Removes the previous preview's chips so repeated calls do not stack them.
        flowLayout.removeAllViews();

        String[] dateCountArr = dateCount.split(", ");

        // An empty dateCount splits into a single empty string, which this check recognises.
        if(dateCountArr.length > 0 && !dateCountArr[0].equals("")) {
            for(int i = 0; i < dateCountArr.length; i++) {
                TextView tvDate = new TextView(LocationSaveSetting.this);
                // Element [0] is the date and [1] the count; [1] holds the count only while the
                // date text contains no space.
                String str1stAry = dateCountArr[i].split(" ")[0];
                String str2ndAry = dateCountArr[i].split(" ")[1];
                tvDate.setTextColor(Color.BLACK);
                // Shows the date in black, then the count in red followed by the famy_string_0336
                // text.
                tvDate.setText(Html.fromHtml(str1stAry + " " + "<font color='red'>" + str2ndAry + "</font>" + getString(R.string.famy_string_0336)));
                tvDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                tvDate.setIncludeFontPadding(false);
                tvDate.setPadding(20, 20, 20, 20);
                tvDate.setBackgroundColor(Color.WHITE);
                // setBackground after setBackgroundColor replaces the white color, so
                // button_rec_white is what shows.
                tvDate.setBackground(getResources().getDrawable(R.drawable.button_rec_white));

                FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(20, 20);

                tvDate.setLayoutParams(lp);

                flowLayout.addView(tvDate);
            }
        }

        // Unlike the view-location handler, this does not change groupName.
        usn = selectedUsn;
        locationJson = tempData;
        selectedGroup = group;

        TextView tvSave = (TextView) findViewById(R.id.menu_save);
        TextView tvDisabled = (TextView) findViewById(R.id.menu_disabled);
        tvSave.setVisibility(View.VISIBLE);
        tvDisabled.setVisibility(View.GONE);
    }

    /**
     * Instance field initializers run at construction, before onCreate, so this listener and both
     * date listeners already exist when onCreate attaches them.
     */
    private View.OnClickListener saveClickListener = new SaveClickListener(this);

    /**
     * Checks a candidate range without storing it and shows an alert for the first rule it breaks:
     * end before start, end more than a day after now, or start more than eleven days before now.
     * Returns true only if every check passes. Because the end is taken at 23:59:59, picking
     * tomorrow gives endMillis - 86,400,000 equal to 23:59:59 today, which is later than now, so
     * only today or earlier passes. A start twelve days back gives now - start above 950,400,000
     * (11 × 86,400,000).
     */
    private boolean isValidRange(int fromYear, int fromMonth, int fromDay, int toYear, int toMonth, int toDay) {
        long startMillis = 0;
        long endMillis = 0;

        Calendar cal = Calendar.getInstance();
        cal.set(fromYear, fromMonth - 1, fromDay, 0, 0, 0);
        startMillis = cal.getTimeInMillis();

        cal.set(toYear, toMonth - 1, toDay, 23, 59, 59);
        endMillis = cal.getTimeInMillis();

        // A single-day range passes, since its end is 23:59:59 and its start is 00:00:00 of the
        // same day.
        if(endMillis < startMillis) {
            new androidx.appcompat.app.AlertDialog.Builder(LocationSaveSetting.this, R.style.AppCompatAlertDialogStyle)
                    .setTitle(getString(R.string.Common_Alert))
                    .setMessage(getString(R.string.famy_string_0348))
                    .setPositiveButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).show();

            return false;
        }

        // end date may not be more than one day in the future
        if(new Date().getTime() < endMillis - 86400000L) {
            new androidx.appcompat.app.AlertDialog.Builder(LocationSaveSetting.this, R.style.AppCompatAlertDialogStyle)
                    .setTitle(getString(R.string.Common_Alert))
                    .setMessage(getString(R.string.MainActivity_42))
                    .setPositiveButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).show();

            return false;
        }

        // start date may not be more than eleven days in the past
        if(new Date().getTime() - startMillis > 950400000L) {
            new androidx.appcompat.app.AlertDialog.Builder(LocationSaveSetting.this, R.style.AppCompatAlertDialogStyle)
                    .setTitle(getString(R.string.Common_Alert))
                    .setMessage(getString(R.string.famy_string_0347))
                    .setPositiveButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).show();

            return false;
        }

        return true;
    }

    // 시작 날짜 선택 리스너
    private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {

        /* monthOfYear: 실제 월 - 1 한 값
         * dayOfMonth: 실제 일
         * 클래스 내에 정의된 년, 월, 일 멤버 변수값을 변경해준다.
         * 텍스트뷰의 값을 변경한다.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The new start is checked against the stored end before anything changes, so a
            // rejected pick leaves the fields, label and preview as they were.
            if(!isValidRange(year, monthOfYear + 1, dayOfMonth, LocationSaveSetting.toYear, LocationSaveSetting.toMonth, LocationSaveSetting.toDay))
                return;

            LocationSaveSetting.fromYear = year;
            LocationSaveSetting.fromMonth = monthOfYear + 1;
            LocationSaveSetting.fromDay = dayOfMonth;

            TextView dateText = (TextView) findViewById(R.id.text_from_date);
            dateText.setText(LocationSaveSetting.fromYear + "." + LocationSaveSetting.fromMonth + "." + LocationSaveSetting.fromDay);

            // Rebuilds the preview so the published payload matches the new range.
            updatePreview();
        }
    };

    // 종료 날짜 선택 리스너
    private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {

        /* monthOfYear: 실제 월 - 1 한 값
         * dayOfMonth: 실제 일
         * 클래스 내에 정의된 년, 월, 일 멤버 변수값을 변경해준다.
         * 텍스트뷰의 값을 변경한다.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Checks the new end against the stored start; a rejected pick changes nothing.
            if(!isValidRange(LocationSaveSetting.fromYear, LocationSaveSetting.fromMonth, LocationSaveSetting.fromDay, year, monthOfYear + 1, dayOfMonth))
                return;

            LocationSaveSetting.toYear = year;
            LocationSaveSetting.toMonth = monthOfYear + 1;
            LocationSaveSetting.toDay = dayOfMonth;

            TextView dateText = (TextView) findViewById(R.id.text_to_date);
            dateText.setText(LocationSaveSetting.toYear + "." + LocationSaveSetting.toMonth + "." + LocationSaveSetting.toDay);

            updatePreview();
        }
    };
}

/*
 * Shows four ID fields, one per position (left front, right front, left rear, right rear, sent as
 * 1 to 4), filled from the first row of DevicesProvider on each resume. A study button writes a
 * learn command for its position, stores that position as the app's ORIENTATION value and opens a
 * countdown dialog that a Handler ticks once a second. A studysuccess broadcast puts the learned
 * ID in the dialog and in the field that ORIENTATION names, while a timeout or the dialog's
 * negative button sends a cancel command. The save button validates and writes only the field that
 * ORIENTATION names, and every text change in a field also updates that value. Commands go out
 * through the base class's writeOrder and writeByte.
 */
package com.teldelia.ble.taiya.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teldelia.ble.taiya.ExampleApplication;
import com.teldelia.ble.taiya.provider.DevicesProvider;
import com.teldelia.ble.taiya.utils.UtilsConfig;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vn.skyauto.ble.tpms.R;

public class IdSetActivity extends  OtherBaseActivity implements View.OnClickListener,View.OnFocusChangeListener {
    private EditText input1;
    private EditText input2;
    private EditText input3;
    private EditText input4;
    private Button studybtn1;
    private Button studybtn2;
    private Button studybtn3;
    private Button studybtn4;
    /**
     * IDs as last loaded from DevicesProvider, position n in strid n; exist() compares against
     * these, and a slot stays "" while its stored value is empty or 00000000.
     */
    private String strid1="";
    private String strid2="";
    private String strid3="";
    private String strid4="";
    /**
     * Countdown text and spinner of the dialog opened last; each study button rebinds them to its
     * freshly inflated view, and the handler and receiver write to them.
     */
    private TextView mTextView;
    private ProgressBar time_pb;

    /**
     * The open study dialog, or null once it is dismissed, since its dismiss listener clears it.
     */
    private AlertDialog mDialog;
    /**
     * Countdown length in handler ticks, which are 1000 ms apart, so a study runs for 120 seconds.
     */
    private int TOTAL_TIME = 120;
    /**
     * Seconds still to show; setting it to 0 from the receiver or a dialog button makes the next
     * tick take the stop branch.
     */
    private int mTimeLeft = TOTAL_TIME;
    /**
     * ID from the last studysuccess broadcast; the positive button closes the dialog only while
     * this is non-empty, and both buttons reset it to "".
     */
    private String backId = "";
    /**
     * Position 1 to 4 of the study in progress, used again by every cancel command for it.
     */
    private int mOrientation;
    /**
     * Language setting read once in onCreate: 0 and 1 pick their own positive-button texts, any
     * other value picks dialog2en.
     */
    private int language;
    /**
     * Cached copy of the app's ORIENTATION value (lf, rf, lr or rr), reread from
     * ExampleApplication before each use.
     */
    private String orentation="";
    /**
     * Set by the dialog's negative button so the handler's next tick sends the cancel; every click
     * handled in onClick clears it again, the save button included.
     */
    private boolean isSend = false;//是否发送了退出学习
    private boolean hasinput = false;//手动输入id标志
    private Context mContext;
    /**
     * Reaches TOTAL_TIME only when the countdown ran out on its own, which tells a timeout apart
     * from a stop by success or by a button; reset after each stop.
     */
    int mTimes = 0;//时间刷新次数


    /**
     * Countdown loop on the main looper: each message either shows one more second and reposts
     * itself after 1000 ms, or, once mTimeLeft is 0, ends the loop by not reposting. Example: from
     * 120, ticks show 120 down to 1, and the 121st tick sees mTimeLeft 0 with mTimes 120.
     */
    Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mTimeLeft > 0){
                String format = String.format(getResources().getString(R.string.timeleft),mTimeLeft);
                mTextView.setText(format);
                mTimeLeft--;
                mTimes++;
                sendEmptyMessageDelayed(0,1000);
            }else {
                // Only a full run gets here with mTimes at TOTAL_TIME: the cancel goes out and the
                // dialog closes, enableDismiss first so a dismiss blocked by an earlier positive
                // click still works.
                if(mTimes >= TOTAL_TIME && !isSend){
                    //退出学习
                    cancelStudyId(mOrientation);
                    enableDismiss(mDialog);
                    mDialog.dismiss();
                }
                // The negative button set isSend, so the study is cancelled on this tick; after a
                // success neither branch runs and the loop just stops.
                if(isSend){
                    cancelStudyId(mOrientation);
                }
                // Cleared so the next study counts its ticks from zero.
                mTimes = 0;
            }

        }
    };

    /**
     * Set when any field gains focus and cleared by the one-shot idle handler in onCreate.
     */
    private boolean hasFocus = false;//输入框是否已经获得焦点






    /**
     * Writes the set-ID command: command byte 4 and the position, followed by the bytes
     * UtilsConfig.chatOrders returns for the ID text, joined by uniteBytes into one packet.
     * Positions 1 to 4 fit the byte cast unchanged.
     */
    private void setId( String id, int orientation) {
        byte[][] options = new  byte[][] {
                new byte[]{4, (byte) orientation},
                UtilsConfig.chatOrders(id),
        };
        byte[] unite = UtilsConfig.uniteBytes(options);
        writeOrder(unite);
    }

    private boolean CheckId(String s) {
        // Accepts exactly eight hex digits in either case once trimmed and stripped of every
        // space. Example: " 12 34 ab CD " becomes 1234abCD and passes, while 1234567 (seven
        // digits) or 1234567G fails.
        s = s.trim();
        s = s.replace(" ","");
        Pattern pattern = Pattern.compile("^([A-Fa-f0-9]{8})$");
        Matcher matcher = pattern.matcher(s);
        // The anchored {8} pattern already fixes the length, so the length test always agrees with
        // it.
        if (matcher.matches() && s.length() == 8) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * True when the ID, spaces removed and case ignored, is the stored ID of another position, so
     * onClick shows that position's duplicate toast.
     */
    private boolean exist (String id, int orentation) {
        // Position n lives in stored[n-1]; the loop skips the caller's own slot so re-saving its
        // unchanged ID is no duplicate. Only loaded IDs count, not text typed into other fields.
        // Example: "1a2b 3c4d" at position 1 with strid3 1A2B3C4D returns true.
        String[] stored = {strid1, strid2, strid3, strid4};
        for (int i = 0; i < stored.length; i++) {
            if (i + 1 != orentation && stored[i].equalsIgnoreCase(id.replace(" ", ""))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts learning for one position: a two-byte packet, command 6 then the position 1 to 4.
     */
    private void studyId( int orientation) {
        byte[][] options = new byte[][]{
                new byte[]{6, (byte) orientation},
        };

        byte[] unite = UtilsConfig.uniteBytes(options);
        writeOrder(unite);
    }

    /**
     * Stops learning for the position: command 7 then the position; the handler and onDestroy send
     * it.
     */
    private void cancelStudyId(int orientation){
        byte[][] options = new byte[][]{
                new byte[]{7, (byte) orientation},
        };

        byte[] unite = UtilsConfig.uniteBytes(options);
        writeOrder(unite);
    }


    /**
     * Moves the cursor to the end of the field's text, the same step textSelfWatcher takes on each
     * change; text that is not Spannable is left as it is.
     */
    protected void FormatEdit(EditText view) {
        CharSequence text = view.getText();
        if (text instanceof Spannable) {
            Spannable spanText = (Spannable)text;
            Selection.setSelection(spanText, text.length());
        }
    }


    /**
     * Handles the studysuccess broadcast: the learned ID in the id extra goes to the open dialog
     * and to the field that the stored ORIENTATION names. An intent without that extra changes
     * nothing.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.teldelia.ble.taiya.studysuccess")) {
                backId = intent.getStringExtra("id");
                if (backId != null){
                    //学习成功
                    if(mDialog!= null){
                        mDialog.setTitle("ID:"+backId);
                        String succes = mContext.getResources().getString(R.string.study_success);
                        mTextView.setText(succes);
                        // Zero makes the next handler tick end the countdown without a cancel,
                        // since mTimes is still below TOTAL_TIME and isSend stays false unless the
                        // negative button was pressed.
                        mTimeLeft = 0;
                        time_pb.setVisibility(View.GONE);
                    }
                    // Study buttons store their position here before learning, so the ID lands in
                    // the field being learned; setText then fires textSelfWatcher, which writes
                    // that same position back.
                    orentation = ExampleApplication.getInstance().getStringValue("ORIENTATION");
                    if(orentation != null){
                        if (orentation.equals("lf")) {
                            input1.setText(backId);
                        }else if(orentation.equals("rf")){
                            input2.setText(backId);
                        }else if(orentation.equals("lr")){
                            input3.setText(backId);
                        }else if(orentation.equals("rr")){
                            input4.setText(backId);
                        }
                    }
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idset);

        input1 = findViewById(R.id.editText1);
        input2 = findViewById(R.id.editText2);
        input3 = findViewById(R.id.editText3);
        input4 = findViewById(R.id.editText4);
        studybtn1 = findViewById(R.id.studybtn1);
        studybtn2 = findViewById(R.id.studybtn2);
        studybtn3 = findViewById(R.id.studybtn3);
        studybtn4 = findViewById(R.id.studybtn4);

        // Focus and text listeners go on before any text is loaded, so the stored IDs that
        // onDataChange sets later also pass through textSelfWatcher.
        input1.setOnFocusChangeListener(this);
        input2.setOnFocusChangeListener(this);
        input3.setOnFocusChangeListener(this);
        input4.setOnFocusChangeListener(this);

        studybtn1.setOnClickListener(this);
        studybtn2.setOnClickListener(this);
        studybtn3.setOnClickListener(this);
        studybtn4.setOnClickListener(this);
        mContext = this;
        language = ExampleApplication.getInstance().getIntValue("LANGUAGE");

        input1.addTextChangedListener(new textSelfWatcher(input1));
        input2.addTextChangedListener(new textSelfWatcher(input2));
        input3.addTextChangedListener(new textSelfWatcher(input3));
        input4.addTextChangedListener(new textSelfWatcher(input4));

        // The save button shares onClick with the four study buttons.
        findViewById(R.id.savebtn).setOnClickListener(this);

        // Returning false makes this a one-shot idle handler: it runs once the main queue first
        // empties after setup, dropping focus from all four fields and resetting hasFocus.
        Looper.myQueue().addIdleHandler(() -> {
            hasFocus = false;
            input1.clearFocus();//因为在输入之后会有焦点转移
            input2.clearFocus();
            input3.clearFocus();
            input4.clearFocus();
            //当idel执行完所有的ui代码后回调此处
            return false;
        });

        OffObserver();

        this.orentation = ExampleApplication.getInstance().getStringValue("ORIENTATION");

        String string1 = input1.getText().toString();
        String string2 = input2.getText().toString();
        String string3 = input3.getText().toString();
        String string4 = input4.getText().toString();

        // Without a stored ORIENTATION, picks the first non-empty field in lf, rf, lr, rr order,
        // or lf when all four are empty, so save has a position to check.
        if(orentation == null) {
            if (!string1.equals("")) {
                ExampleApplication.getInstance().setValue("ORIENTATION", "lf");
            } else if (!string2.equals("")) {
                ExampleApplication.getInstance().setValue("ORIENTATION", "rf");
            } else if (!string3.equals("")) {
                ExampleApplication.getInstance().setValue("ORIENTATION", "lr");
            } else if (!string4.equals("")) {
                ExampleApplication.getInstance().setValue("ORIENTATION", "rr");
            }
            if (string1.equals("") && string2.equals("") && string3.equals("") && string4.equals("")) {
                ExampleApplication.getInstance().setValue("ORIENTATION", "lf");//默认
            }
        }

        // Registered here and unregistered in onDestroy, so learned IDs arrive for the whole life
        // of the screen.
        IntentFilter receFilter = new IntentFilter();
        receFilter.addAction("com.teldelia.ble.taiya.studysuccess");
        registerReceiver(receiver,receFilter);
    }



    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads stored IDs each time the screen returns; onDataChange does not read its uri, so
        // any value serves.
        onDataChange(Uri.parse("abcd"));
        // Then sends this fixed command through writeByte rather than writeOrder, as the bytes
        // UtilsConfig.chatOrders gives for the string.
        String Order="FC02D52B";
        byte[] byteMsgA09SlaveAlarmOff = UtilsConfig.chatOrders(Order);
        writeByte(byteMsgA09SlaveAlarmOff);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        // The countdown and its dialog end with the screen. A cancel that its next tick would
        // still send, by timeout or after an abort, goes out now.
        if (handler.hasMessages(0) && (mTimeLeft > 0 || mTimes >= TOTAL_TIME || isSend)) {
            cancelStudyId(mOrientation);
        }
        // Clearing the queue after that check ends the countdown loop, so no tick runs on a
        // destroyed screen.
        handler.removeCallbacksAndMessages(null);
        // enableDismiss first, since a positive click without a learned ID leaves the dialog
        // marked as not showing.
        if (mDialog != null) {
            enableDismiss(mDialog);
            mDialog.dismiss();
        }
    }

    /**
     * Gives the base class this activity as its context.
     */
    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onDataChange(Uri uri) {
        // Reads only the first row of the provider, columns id1 to id4 for positions lf, rf, lr
        // and rr.
        Cursor cursor = getContentResolver().query( DevicesProvider.DevicesColumns.CONTENT_URI, null, null, null, null);
        String id1 = "";
        String id2 = "";
        String id3 = "";
        String id4 = "";
        // With no row, the fields and strid values keep what they had.
        if (cursor.moveToNext()) {
            id1 = cursor.getString(cursor.getColumnIndex("id1"));
            id2 = cursor.getString(cursor.getColumnIndex("id2"));
            id3 = cursor.getString(cursor.getColumnIndex("id3"));
            id4 = cursor.getString(cursor.getColumnIndex("id4"));

              // Empty and 00000000 values leave both field and strid untouched, so an earlier
              // value stays. Each setText also fires textSelfWatcher, so ORIENTATION ends at the
              // last position filled here, e.g. rr whenever id4 is set.
              if(!id1.equals("00000000") && !TextUtils.isEmpty(id1)){
                input1.setText(id1);
                strid1 = id1;
              }
              if(!id2.equals("00000000") && !TextUtils.isEmpty(id2)){
                input2.setText(id2);
                strid2 = id2;
            }
              if(!id3.equals("00000000") && !TextUtils.isEmpty(id3)){
                input3.setText(id3);
                strid3 = id3;
            }
              if(!id4.equals("00000000") && !TextUtils.isEmpty(id4)){
                input4.setText(id4);
                strid4=id4;
            }
        }
        // Closed on both paths, row or no row.
        cursor.close();
    }

    @Override
    protected void onSettingChange() {
        // Settings changes reload the stored IDs the same way onResume does.
        onDataChange(null);
    }

    @Override
    public void onClick(View v) {
        // Only the field whose position matches the stored ORIENTATION is checked and written, and
        // the first failure shows that position's toast and returns before any command goes out.
        // ORIENTATION follows the field whose text changed last, or the position studied last.
        if (v.getId() == R.id.savebtn) {
            orentation = ExampleApplication.getInstance().getStringValue("ORIENTATION");
            String s1 = input1.getText().toString();
            String s2 = input2.getText().toString();
            String s3 = input3.getText().toString();
            String s4 = input4.getText().toString();
            // Example: ORIENTATION lf and field 1 holding 1A2B3C4D, valid and not stored for rf,
            // lr or rr, sends setId("1A2B3C4D", 1); the other three blocks are then skipped.
            if(!TextUtils.isEmpty(s1) && orentation.equals("lf")){
                if (!CheckId(s1)) {
                    displayToast(R.string.toast1);
                    return;
                }
                if (exist(s1, 1)) {
                    displayToast(R.string.toastexist1);
                    return;
                }
                setId(s1,1);
                hasinput = true;
            }
            if(!TextUtils.isEmpty(s2) && orentation.equals("rf")){
                if (!CheckId(s2)) {
                    displayToast(R.string.toast2);
                    return;
                }
                if (exist(s2, 2)) {
                    displayToast(R.string.toastexist2);
                    return;
                }
                setId(s2,2);
                hasinput = true;
            }
            if(!TextUtils.isEmpty(s3) && orentation.equals("lr")){
                if (!CheckId(s3)) {
                    displayToast(R.string.toast3);
                    return;
                }
                if (exist(s3, 3)) {
                    displayToast(R.string.toastexist3);
                    return;
                }
                setId(s3,3);
                hasinput = true;
            }
            if(!TextUtils.isEmpty(s4) && orentation.equals("rr")){
                if (!CheckId(s4)) {
                    displayToast(R.string.toast4);
                    return;
                }
                if (exist(s4, 4)) {
                    displayToast(R.string.toastexist4);
                    return;
                }
                setId(s4,4);
                hasinput = true;
            }
        }
        // Reached by every click; save falls through the switch, since its id matches no case, but
        // isSend is still cleared.
        isSend = false;
        switch (v.getId()) {
             // Sends the learn command first, then builds a dialog that touch outside and the back
             // key cannot close, so it ends only through its buttons, the timeout or onDestroy.
             // The next three cases repeat this for positions 2 to 4.
             case R.id.studybtn1://学习左前id
                 mOrientation = 1;
                 studyId(mOrientation);
                 AlertDialog.Builder builder = new AlertDialog.Builder(this);
                 View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_message, null);
                 mTextView = inflate.findViewById(R.id.time_tv);
                 time_pb = inflate.findViewById(R.id.time_pb);
                 time_pb.setVisibility(View.VISIBLE);
                 builder.setView(inflate);
                 builder.setTitle("ID:");
                 // Marks lf as the target, so the studysuccess receiver fills field 1 and a later
                 // save checks field 1.
                 ExampleApplication.getInstance().setValue("ORIENTATION","lf");
                 mTimeLeft = TOTAL_TIME;
                 int studyDia = R.string.dialog2en;
                 if(language == 0){
                     studyDia = R.string.dialog2;
                 }else if(language == 1){
                     studyDia = R.string.dialog2ch;
                 }
                 // While no ID has come back, the click's built-in dismiss is skipped by marking
                 // the dialog not showing; once an ID is in, the dialog closes and the next tick
                 // ends the countdown without a cancel.
                 builder.setPositiveButton(studyDia, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        //确认
                         //退出学习，停止监听
                         if (backId ==null || backId.equals("")){
                             //未学习成功不能关闭对话框
                             disEnableDismiss(dialog);
                         }else{
                             mTimeLeft = 0;
                             enableDismiss(dialog);
                             backId = "";
                         }
                         isSend = false;
                     }
                 });
                 // Ends the countdown and sets isSend, so the next tick sends the cancel for
                 // mOrientation; enableDismiss undoes an earlier positive click so this click can
                 // close the dialog.
                 builder.setNegativeButton(R.string.dialog3, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         mTimeLeft = 0;
                         backId ="";
                         enableDismiss(dialog);
                         isSend = true;
                     }
                 });
                 mDialog = builder.create();
                 // Clearing mDialog on dismiss lets the receiver and onDestroy tell whether a
                 // dialog is still open.
                 mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                     @Override
                     public void onDismiss(DialogInterface dialog) {
                         mDialog = null;
                     }
                 });
                 mDialog.setCanceledOnTouchOutside(false);
                 mDialog.setCancelable(false);
                 mDialog.show();
                 // Starts the countdown at once; each tick then reposts itself.
                 handler.sendEmptyMessage(0);
                 break;
            // Same flow as position 1, with ORIENTATION rf and position 2 in the commands.
            case R.id.studybtn2://学习右前id
                mOrientation = 2;
                studyId(mOrientation);
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                View inflate2 = LayoutInflater.from(this).inflate(R.layout.dialog_message, null);

                mTextView = inflate2.findViewById(R.id.time_tv);
                time_pb = inflate2.findViewById(R.id.time_pb);
                time_pb.setVisibility(View.VISIBLE);
                builder2.setView(inflate2);
                builder2.setTitle("ID:");
                ExampleApplication.getInstance().setValue("ORIENTATION","rf");
                mTimeLeft = TOTAL_TIME;
                int studyDia1 = R.string.dialog2en;
                if(language == 0){
                    studyDia1 = R.string.dialog2;
                }else if(language == 1){
                    studyDia1 = R.string.dialog2ch;
                }
                builder2.setPositiveButton(studyDia1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                         //确认
                        //退出学习，停止监听
                        if (backId ==null || backId.equals("")){
                            //未学习成功不能关闭对话框
                            disEnableDismiss(dialog);
                        }else{
                            mTimeLeft = 0;
                            enableDismiss(dialog);
                            backId = "";
                        }
                        isSend = false;
                    }
                });
                builder2.setNegativeButton(R.string.dialog3, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mTimeLeft = 0;
                        backId ="";
                        enableDismiss(dialog);
                        isSend = true;
                    }
                });
                mDialog = builder2.create();
                mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mDialog = null;
                    }
                });
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.setCancelable(false);
                mDialog.show();
                handler.sendEmptyMessage(0);
                break;
            // Same flow, position 3 with ORIENTATION lr.
            case R.id.studybtn3://学习左后id
                mOrientation = 3;
                studyId(mOrientation);

                AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
                View inflate3 = LayoutInflater.from(this).inflate(R.layout.dialog_message, null);
                mTextView = inflate3.findViewById(R.id.time_tv);
                time_pb = inflate3.findViewById(R.id.time_pb);
                time_pb.setVisibility(View.VISIBLE);
                builder3.setView(inflate3);
                builder3.setTitle("ID:");
                ExampleApplication.getInstance().setValue("ORIENTATION","lr");
                mTimeLeft = TOTAL_TIME;
                int studyDia2 = R.string.dialog2en;
                if(language == 0){
                    studyDia2 = R.string.dialog2;
                }else if(language == 1){
                    studyDia2 = R.string.dialog2ch;
                }
                builder3.setPositiveButton(studyDia2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //确认
                        //退出学习，停止监听
                        if (backId ==null || backId.equals("")){
                            //未学习成功不能关闭对话框
                            disEnableDismiss(dialog);
                        }else{
                            mTimeLeft = 0;
                            enableDismiss(dialog);
                            backId = "";
                        }
                        isSend = false;
                    }
                });
                builder3.setNegativeButton(R.string.dialog3, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mTimeLeft = 0;
                        backId ="";
                        enableDismiss(dialog);
                        isSend = true;
                    }
                });
                mDialog = builder3.create();
                mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mDialog = null;
                    }
                });
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.setCancelable(false);
                mDialog.show();
                handler.sendEmptyMessage(0);

                break;
            // Same flow, position 4 with ORIENTATION rr.
            case R.id.studybtn4://学习右后id
                mOrientation = 4;
                studyId(mOrientation);
                AlertDialog.Builder builder4 = new AlertDialog.Builder(this);
                View inflate4 = LayoutInflater.from(this).inflate(R.layout.dialog_message, null);
                mTextView = inflate4.findViewById(R.id.time_tv);
                time_pb = inflate4.findViewById(R.id.time_pb);
                time_pb.setVisibility(View.VISIBLE);
                builder4.setView(inflate4);
                builder4.setTitle("ID:");
                ExampleApplication.getInstance().setValue("ORIENTATION","rr");
                mTimeLeft = TOTAL_TIME;
                int studyDia3 = R.string.dialog2en;
                if(language == 0){
                    studyDia3 = R.string.dialog2;
                }else if(language == 1){
                    studyDia3 = R.string.dialog2ch;
                }
                builder4.setPositiveButton(studyDia3, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //确认
                        //退出学习，停止监听
                        if (backId ==null || backId.equals("")){
                            //未学习成功不能关闭对话框
                            disEnableDismiss(dialog);
                        }else{
                            mTimeLeft = 0;
                            enableDismiss(dialog);
                            backId = "";
                        }
                        isSend = false;
                    }
                });
                builder4.setNegativeButton(R.string.dialog3, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mTimeLeft = 0;
                        backId ="";
                        enableDismiss(dialog);
                        isSend = true;
                    }
                });
                mDialog = builder4.create();
                mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mDialog = null;
                    }
                });
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.setCancelable(false);
                mDialog.show();
                handler.sendEmptyMessage(0);
                break;
        }
    }

    /**
     * enable the dialog dismiss event.
     */
    public void enableDismiss(DialogInterface dialog) {
        try {
            // Reaches the mShowing flag declared in the parent of the dialog's class, Dialog for
            // this AlertDialog, by reflection. Dialog's dismiss returns early while that flag is
            // false, so setting it true lets the next dismiss, including the one after a button
            // click, close the dialog. Any reflection failure is only printed.
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * disable the dialog dismiss event.
     */
    public void disEnableDismiss(DialogInterface dialog) {
        try {
            // Setting mShowing false turns the dismiss that follows a button click into a no-op,
            // so the dialog stays up; a failure is only printed and the default dismiss then
            // applies.
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only gaining focus is recorded; losing it leaves the flag set until something else
        // clears it.
        if (hasFocus){
            this.hasFocus = true;
        }
    }



    /**
     * Per-field watcher: every text change, typed or set by code, moves the cursor to the end and
     * makes that field's position the stored ORIENTATION.
     */
    class textSelfWatcher implements TextWatcher {

      private   EditText editText;

        public  textSelfWatcher(EditText editText) {
            this.editText = editText;
        }

        /**
         * The before and after callbacks only log.
         */
        public void afterTextChanged(Editable editable) {
            Log.d("TAG","afterTextChanged--------------->");
        }

        public void beforeTextChanged(CharSequence s, int start,int count, int after) {
            Log.d("TAG","beforeTextChanged--------------->");
        }

        public void onTextChanged(CharSequence s, int start,int before, int count) {
            Log.d("TAG","onTextChanged--------------->");
            CharSequence text = editText.getText();
            if (text instanceof Spannable) {
                Spannable spanText = (Spannable) text;
                Selection.setSelection(spanText, text.length());
            }
            // Fields are matched by identity to fix the position: input1 lf, input2 rf, input3 lr,
            // input4 rr.
            if (editText == input1) {
                ExampleApplication.getInstance().setValue("ORIENTATION", "lf");
            } else if (editText == input2) {
                ExampleApplication.getInstance().setValue("ORIENTATION", "rf");
            } else if (editText == input3) {
                ExampleApplication.getInstance().setValue("ORIENTATION", "lr");
            } else if (editText == input4) {
                ExampleApplication.getInstance().setValue("ORIENTATION", "rr");
            }

        }

    }
}

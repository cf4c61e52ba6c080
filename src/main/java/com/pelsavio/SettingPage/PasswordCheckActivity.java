/*
 * Shows a dialog-style screen, 80% of the screen wide, that asks for the signed-in account's
 * password and reports PASSWORD_RIGHT or PASSWORD_CANCEL to the caller through setResult. The int
 * extra under UNINSTALL_Extra picks the prompt: 1 or 2 shows the uninstall note, 3 turns the
 * button and title into sign-out, and anything else shows the plain prompt. Submitting a non-empty
 * password sends a sign-out query with the account and password through NetworkJobManager and
 * shows a progress dialog. SignOutReceiver is registered in onCreate and removed in onDestroy, and
 * it drives everything after that. A successful query starts a second request that releases this
 * device's seat, and either reply to that request finishes the screen; a failed query shows an
 * error and leaves the screen open.
 */
package com.pelsavio.SettingPage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.pelsavio.service.JobResult;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.LangMapping;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.wifiprotection.us.R;

public class PasswordCheckActivity extends Activity
{
    /**
     * Intent extra key read in onCreate; its int value (0 when absent) selects the prompt text in
     * buildViews.
     */
    public final static String UNINSTALL_Extra = "uninstall";
    private final static String LOG_TAG = LogInformation.makeLogTag(PasswordCheckActivity.class);
    ProgressDialog mPDialog = null;
    /**
     * Result codes passed to setResult together with the launching intent.
     */
    public final static int PASSWORD_RIGHT	= 100;
    public final static int PASSWORD_WRONG	= 101;
    public final static int PASSWORD_CANCEL = 102;
    private TextView signin_account;
    private EditText password_chk_edit;
    private Button password_chk_ok;
    private Button password_chk_cancel;
    private TextView password_chk_notes;
    private TextView forget_password_link;
    private TextView tv_error_msg;
    /**
     * Value of the UNINSTALL_Extra extra; it must be read before buildViews runs.
     */
    private int check_from;
    /**
     * Shared job manager obtained in onCreate; it supplies the account and sends both sign-out
     * requests.
     */
    private NetworkJobManager mJm = null;

    @Override
	public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        mJm = NetworkJobManager.getInstance(getApplicationContext());
        // requestWindowFeature has to run before setContentView, which is called inside buildViews
        // below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = new Intent();

        check_from = getIntent().getIntExtra(UNINSTALL_Extra, 0);
        buildViews();
        // The receiver is registered here, before any request can be sent, so the replies to
        // startCheckPassword are always caught.
        registerReceiver();
    }

    @Override
	protected void onStart() {
        super.onStart();
    }

    private void buildViews(){
        setContentView( R.layout.password_check );
        signin_account = (TextView) findViewById(R.id.signin_account);
        password_chk_edit = (EditText) findViewById(R.id.password_chk_edit);
        password_chk_ok   = (Button) findViewById(R.id.password_chk_ok);
        password_chk_cancel   = (Button) findViewById(R.id.password_chk_cancel);
        password_chk_notes = (TextView) findViewById(R.id.password_chk_notes);
        forget_password_link = (TextView) findViewById(R.id.forget_password_link);
        tv_error_msg = (TextView) findViewById(R.id.tv_error_msg);
        // Title view looked up by the appcompat alert-title id; its text is only changed in the
        // sign-out case (3).
        TextView alertTitle =  findViewById(androidx.appcompat.R.id.alertTitle);

        // Example: an extra of 2 shows the uninstall note, while 3 also relabels the OK button and
        // the title to sign out.
        if(check_from == 1 || check_from == 2) {
            password_chk_notes.setText(getString(R.string.password_uninstall));
        }else if(check_from == 3) {
            password_chk_notes.setText(getString(GlobalConstraints.isISPVersion() ? R.string.password_enter_password_unlink4cessp : R.string.password_enter_password_unlink));
            password_chk_ok.setText(R.string.sign_out);
            alertTitle.setText(R.string.sign_out);

        }else {
            password_chk_notes.setText(getString(R.string.password_enter_password));
        }

        password_chk_ok.setOnClickListener(new OnClickListener(){
            public void onClick(View v)
            {
                startCheckPassword();
            }
        });

        // On key down, Enter or D-pad center hides the soft keyboard and submits, and returning
        // true consumes the key; key-up events and other keys return false so normal editing goes
        // on.
        password_chk_edit.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_ENTER|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                    InputMethodManager imm = (InputMethodManager) PasswordCheckActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(password_chk_edit.getWindowToken(), 0);
                    }
                    startCheckPassword();
                    return true;
                }
                return false;
            }
        });

        CheckBox password_box = findViewById(R.id.checkbox_pwd);
        // Checking the box shows the password as plain text, and unchecking masks it again.
        password_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                togglePasswordVisibility(password_chk_edit,isChecked);
            }
        });

        SharedFileControl.setContext(getApplicationContext());
        String account = NetworkJobManager.getInstance(getApplicationContext()).getAccount();

        // A null or empty account hides the account label instead of showing blank text.
        if( account  == null || account.equals("")) {
            signin_account.setVisibility(View.GONE);
        } else {
            signin_account.setVisibility(View.VISIBLE);
            signin_account.setText(account);
        }

        password_chk_cancel.setOnClickListener(new OnClickListener(){
            public void onClick(View v)
            {
                // Hands back the launching intent, so the caller gets its own extras back with the
                // cancel code.
                setResult( PASSWORD_CANCEL, getIntent()  );
                finish();
            }
        });
        // The forgotten-password address is formatted from a string resource, using a language
        // code mapped from the current locale and the account, which may be null.
        final String htmlLinkText = getString(R.string.forget_password_url,
                LangMapping.getMapLang(getResources().getConfiguration().locale.toString()),account);


        forget_password_link.setOnClickListener(new OnClickListener(){
            public void onClick(View v)
            {
                Intent intents = new Intent(Intent.ACTION_VIEW);
                intents.setData(Uri.parse(htmlLinkText));
                startActivity(intents);
            }
        });


        // Example: on a screen 1080 px wide the window becomes (int)(1080 * 0.8) = 864 px wide;
        // the height is left unchanged.
        final double desiredWidthRatio = 0.8;

        DisplayMetrics dm = getResources().getDisplayMetrics();

        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.width = (int) (dm.widthPixels * desiredWidthRatio);

        this.getWindow().setAttributes(lp);

    }

    /**
     * Only validates and sends the request; the outcome arrives later through SignOutReceiver.
     */
    public void startCheckPassword(){
        String password = password_chk_edit.getText().toString();
        // Empty input shows the "required" message and returns before any request is sent or any
        // dialog is shown.
        if(password_chk_edit.getText().toString().length() < 1){
            tv_error_msg.setVisibility(View.VISIBLE);
            tv_error_msg.setText(R.string.text_required);
            return;
        }
        String account = mJm.getAccount();
        mJm.SignOutQueryByEmailAndPwdRequest(false,account, password);
        showProgressDlg();
    }

    @Override
	protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
	protected void onDestroy() {
        super.onDestroy();
        // Failures while unregistering are logged, so onDestroy still completes.
        try {
            unregisterReceiver();
        } catch (Exception e) {
            Log.e(LOG_TAG, "" + e);
        }

    }
    private void registerReceiver()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelsavio.SignOutQueryByEmailAndPwdRequest.succ");
        intentFilter.addAction("com.pelsavio.SignOutQueryByEmailAndPwdRequest.erro");
        intentFilter.addAction("com.pelsavio.SignOutFromSeatByDeviceIDRequest.succ");
        intentFilter.addAction("com.pelsavio.SignOutFromSeatByDeviceIDRequest.erro");
        // With the package name added as a category, only broadcasts that carry that category
        // match this filter.
        intentFilter.addCategory(getPackageName());
        // The receiver is registered on the application context, so unregisterReceiver removes it
        // through that same context.
        BroadcastReceiverHelper.registerReceiverCompat(getApplicationContext(), SignOutReceiver, intentFilter, true);
    }


    private void unregisterReceiver()
    {
        // Any failure here, such as the receiver not being registered, is ignored.
        try {
            BroadcastReceiverHelper.unregisterReceiverCompat(getApplicationContext(), SignOutReceiver);
        } catch (Exception ex) {
        }
    }

    /**
     * Handles the two-step sign-out: the password query first, then the seat release, with the
     * progress dialog kept up across both steps.
     */
    private BroadcastReceiver SignOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(LOG_TAG, "Login receive: " + action );
            // Password accepted: this device's uid from PreferenceHelper is used to release its
            // seat, and the dialog stays up until that reply arrives.
            if("com.pelsavio.SignOutQueryByEmailAndPwdRequest.succ".equals(action)) {
                String ownDeviceID = PreferenceHelper.getInstance(getApplicationContext()).uid();
                mJm.SignOutFromSeatByDeviceIDRequest(false,ownDeviceID );
            }else if("com.pelsavio.SignOutQueryByEmailAndPwdRequest.erro".equals(action)){
                dismissProgressDlg();
                Log.e(LOG_TAG, "receive JOB_START_SIGN_OUT_QUERY_BY_EMAIL_AND_PWD_REQUEST_ERRO_INTENT");
                // With no JobResult in the extras the dialog is already gone and nothing is shown;
                // any error code present is only logged, and every code shows the same
                // incorrect-password text.
                JobResult jr = JobResult.getJobResult(intent.getExtras());
                if(jr == null){
                    return;
                }
                int err = ((Integer) jr.result).intValue();
                Log.e(LOG_TAG, "err:" + err);
                tv_error_msg.setVisibility(View.VISIBLE);
                tv_error_msg.setText(R.string.incorrect_password);
            }else if("com.pelsavio.SignOutFromSeatByDeviceIDRequest.succ".equals(action)){
                dismissProgressDlg();
                PasswordCheckActivity.this.setResult( PASSWORD_RIGHT, getIntent()  );
                finish();
            }else if("com.pelsavio.SignOutFromSeatByDeviceIDRequest.erro".equals(action)){
                dismissProgressDlg();
                PasswordCheckActivity.this.setResult( PASSWORD_RIGHT, getIntent()  );
                finish();
            }
        }
    };


    /**
     * mPDialog is non-null only while a dialog is up, so a repeat call does not stack a second
     * dialog.
     */
    private void showProgressDlg() {
        if(mPDialog!=null) {
            return;
        }

        mPDialog = new ProgressDialog(this);
        mPDialog.setMessage(getResources().getString(R.string.wait));
        mPDialog.setIndeterminate(true);
        // Because the dialog is not cancelable, back does not dismiss it; the key listener below
        // ends the screen on the search key instead.
        mPDialog.setCancelable(false);
        mPDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        mPDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The search key finishes the activity, but returning false leaves the key
                // unconsumed.
                if(keyCode == KeyEvent.KEYCODE_SEARCH){
                    finish();
                }
                return false;
            }
        });
        // A failure to show the dialog is printed and mPDialog stays set, so later calls still
        // skip creating a new one.
        try {
            mPDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissProgressDlg() {
        if(mPDialog!=null) {
            try {
                // mPDialog is cleared on both paths, even when dismiss throws, so the next
                // showProgressDlg builds a fresh dialog.
                mPDialog.dismiss();
                mPDialog=null;
            } catch (Exception ex) {
                mPDialog=null;
            }
        }
    }

    /**
     * The selection is saved before swapping the transformation method and restored afterwards, so
     * the caret stays where the user left it.
     */
    private void togglePasswordVisibility(EditText editText, boolean show) {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();

        if (show) {
            // HideReturnsTransformationMethod shows the text unmasked;
            // PasswordTransformationMethod masks it.
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        editText.setSelection(start, end);
    }

}

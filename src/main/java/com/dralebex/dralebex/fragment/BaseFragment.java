/*
 * Shared helpers for the registration fragments. dataCheck validates account, password and code,
 * shows a reusable wait dialog and calls the doAfterDataChecked hook, and onRegisterFinish
 * dismisses that dialog. getSpannableStringBuilder turns dollar-marked phrases into links to the
 * feedback page. The verification-code flow maps the server's message to a toast and, on success,
 * starts a 60-second resend countdown that is driven by CountdownTask and CountdownUpdater through
 * limitTime and buttonSet.
 */
package com.dralebex.dralebex.fragment;

import app.api.ServerConfig;
import app.model.RegisterParams;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.view.FeedBackActivity;
import com.dralebex.dralebex.view.NewRegisterActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaseFragment extends Fragment implements NewRegisterActivity.RegisterFinishListener {
    protected RegisterParams registerVo;
    protected Timer timer;
    /**
     * Seconds left on the resend countdown. startTimer resets it to 60, CountdownTask decrements
     * it on the timer thread and CountdownUpdater reads it on the main thread.
     */
    protected int limitTime=60;

    protected static int TYPE_PHONE_REGISTER=0;
    protected static int TYPE_EMAIL_REGISTER=1;

    /**
     * Toggles clickability and dims the background: alpha 255 is opaque and 110 of 255 is about 43
     * percent. A button with no background only changes clickability.
     */
    public void buttonSet(boolean canClick, Button b){
        if (canClick) {
            b.setClickable(true);
            if(b.getBackground() != null)
                b.getBackground().setAlpha(255);
        } else {
            b.setClickable(false);
            if(b.getBackground() != null)
                b.getBackground().setAlpha(110);

        }
    }

    private AlertDialog dialog;

    /**
     * One dialog is built lazily and reused. setContentView comes after show() so the custom
     * layout replaces the content AlertDialog installs when it is first shown.
     */
    private void showWaitDialog(){
        if(dialog==null){
            dialog = new AlertDialog.Builder(getContext(),R.style.customDialog2).create();
            View view = LayoutInflater.from(getContext()).inflate(R.layout.acitivity_wait, null);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            dialog.setContentView(view);
        }else{
            dialog.show();
        }
    }

    /**
     * Fields are trimmed, and the checks run in order, stopping at the first failure with its
     * toast. The empty-account message depends on the registration type.
     */
    protected void dataCheck(EditText accountInput,EditText pwdInput,EditText codeInput,int type){
        String account=accountInput.getText().toString().trim();
        String pwdStr=pwdInput.getText().toString().trim();
        String verificationCode=codeInput.getText().toString().trim();
        if(account.isEmpty()) {
            if(type==TYPE_PHONE_REGISTER)
                App.showToast(getString(R.string.context_phone_code));
            else
                App.showToast(getString(R.string.context_email_empty));
            return;
        }
        if (pwdStr.isEmpty()) {
            App.showToast(getString(R.string.password_is_empty));
            return;
        }

        int pwdLength=pwdStr.length();
        // Length is counted after trimming, so 8 and 16 characters pass while 7 or 17 fail.
        if(pwdLength<8||pwdLength>16){
            App.showToast(getString(R.string.regist_passowrd_error));
            return;
        }

        if(verificationCode.isEmpty()){
            App.showToast(getString(R.string.context_code_empty));
            return;
        }
        // The wait dialog stays up until onRegisterFinish dismisses it.
        showWaitDialog();
        doAfterDataChecked(account,pwdStr,verificationCode);

    }

    /**
     * Empty hook for subclasses, called only after every check in dataCheck passes.
     */
    public void doAfterDataChecked(String account,String pwdStr,String verificationCode){

    }

    /**
     * Collects the text between each pair of dollar signs, non-greedily: "Read $terms$ and
     * $policy$" yields terms and policy. A lone unmatched dollar sign yields nothing.
     */
    private List<String> getClickTxt(String txt){
        String reg = "\\$(.*?)\\$";//匹配$(.*?)$
        List<String> list = new ArrayList<>();
        Matcher m = Pattern.compile(reg).matcher(txt);
        while(m.find()){ list.add(m.group(1)); }//获取每个对应括号里面的文本
        return list;
    }

    public SpannableStringBuilder getSpannableStringBuilder(String s) {
        List<String> clickTxt=getClickTxt(s);
        // Span indexes come from str, with every dollar sign removed, not from s. For "Read
        // $terms$", str is "Read terms" and the span covers 5 to 10.
        String str=s.replaceAll("\\$","");
        SpannableStringBuilder builder = new SpannableStringBuilder(str);
        if(clickTxt.size()==0) return builder;
        for (int i=0;i<clickTxt.size();i++) {
            // indexOf finds the first occurrence, so a marked phrase that also appears earlier as
            // plain text gets its span on the earlier copy.
            int startIndex = str.indexOf(clickTxt.get(i));
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Every marked phrase opens the same feedback page, whatever its text.
                    Intent intent=new Intent(getContext(), FeedBackActivity.class);
                    intent.putExtra("webUrl", ServerConfig.host("http://params.example/app/index.html"));
                    intent.putExtra("type",FeedBackActivity.TYPE_FEEDBACK_OTHER);
                    startActivity(intent);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getContext().getResources().getColor(R.color.textBlue5));
                    ds.setUnderlineText(true);
                }
            },startIndex,startIndex+clickTxt.get(i).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    @Override
    public void onRegisterFinish() {
        if(dialog!=null)
            dialog.dismiss();
    }


    protected void cancelTimer(){
        if (timer!=null) {
            timer.cancel();
        }
    }

    /**
     * Disables the button, shows "60s" and schedules ticks one second apart, the first one second
     * from now. CountdownUpdater re-enables the button when the count reaches zero.
     */
    protected void startTimer(Button getAccount) {
        buttonSet(false, getAccount);
        timer = new Timer();
        limitTime = 60;
        getAccount.setText(limitTime + "s");
        timer.schedule(new CountdownTask(this,getAccount), 1000, 1000);
    }

    protected void handlerAccountCodeResp(Intent intent,Button getAccount,int type) {
        // Clickability comes back whatever the outcome; a missing message extra ends the method
        // here with no toast.
        getAccount.setClickable(true);
        String msg=intent.getStringExtra("message");
        if(msg==null) return;
        int state=getCodeState(msg);
        // For example, "phone exist" maps to 2 and shows the account-exists message. Unknown text
        // maps to -1 and falls to default, whose toast depends on the registration type.
        switch (state){
            case 0:{
                App.showToast(getString(R.string.getcode_success));
                startTimer(getAccount);
            }break;
            case 1:
                App.showToast(getString(R.string.unknow_error));
                break;
            case 2:
            case 4:
                App.showToast(getString(R.string.regist_email_exist));
                break;
            case 3:
                App.showToast(getString(R.string.regist_email_register_error));
                break;
            default:
                if(type==TYPE_PHONE_REGISTER) {
                    App.showToast(getString(R.string.phone_error));
                }else{
                    App.showToast(getString(R.string.code_get_error));
                }
                break;
        }
    }

    /**
     * Turns the server's message text into the state numbers that handlerAccountCodeResp switches
     * on; "being used" and "phone exist" share state 2.
     */
    private int getCodeState(String msg){
        switch (msg){
            case "success":{
                return 0;
            }
            case "not applying":{
                return 3;
            }
            case "being used":
            case "phone exist":{
                return 2;
            }
            case "error":{
               return 1;
            }
            default:{
                return -1;
            }
        }
    }
}

/*
 * Consent dialog built on ProtocolBaseDialog. It shows the caller's content view and fills its
 * center TextView with the new or updated policy notice. The first occurrence of the privacy
 * phrase and the agreement phrase becomes a blue, 16dp link without underline that opens
 * PrivacyPolicyActivity. Confirming or cancelling records the choice with ReaderServiceManager and
 * ProtocolPrefs, then notifies the listener if one is set. The listener is read at tap time, so
 * setListener may be called any time before the user answers.
 */
package com.elbelix.myreader.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.services.ReaderServiceManager;

import com.elbelix.myreader.R;

public class PrivacyPolicyDialog extends ProtocolBaseDialog {
    
    private String text = "";
    private View contentView;
    private boolean isUpdate;
    private PrivacyDecisionListener listener;

    /**
     * The view is attached in initContent and its text is filled in onCreate; the base class
     * receives null as its third argument.
     */
    public PrivacyPolicyDialog(@NonNull Context context, String bookName, View contentView, boolean isUpdate) {
        super(context, bookName, null);
        this.contentView = contentView;
        this.isUpdate = isUpdate;
    }

    @Override
    protected void initContent() {
        addContent(contentView);
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    /**
     * 设置隐私政策决定监听器
     */
    public void setListener(PrivacyDecisionListener listener) {
        this.listener = listener;
    }

    /**
     * 隐私政策决定监听器接口
     */
    public interface PrivacyDecisionListener {
        /**
         * 隐私政策被接受
         */
        void onAccepted(boolean fromAgreement);
        
        /**
         * 隐私政策被拒绝
         */
        void onRejected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isUpdate picks the notice text. Both variants must contain the two link phrases, because
        // indexOf gives -1 for a missing phrase and setSpan rejects a range that starts below
        // zero.
        if (isUpdate) {
            text = getContext().getResources().getString(R.string.privacy_protocol_update);
        } else {
            text = getContext().getResources().getString(R.string.privacy_protocol_hint_new);
        }
        
        String privacyProtocol = getContext().getResources().getString(R.string.privacy_hint);
        String agreementProtocol = getContext().getResources().getString(R.string.agreement_hint);

        String xiaomi_dev = getContext().getResources().getString(R.string.xiaomi_dev);
        int privacyStart = text.indexOf(privacyProtocol);
        int agreementStart = text.indexOf(agreementProtocol);
        int xiaomiStart = text.indexOf(xiaomi_dev);
        
        // The content view must contain a TextView with id center_content, or this lookup returns
        // null.
        TextView content = contentView.findViewById(R.id.center_content);

        SpannableString spannableString = new SpannableString(text);
        // The colour and size spans cover the same ranges as the click spans, so each phrase is
        // styled and clickable as one unit.
        spannableString.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.colorBlue)), privacyStart, privacyStart + privacyProtocol.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.colorBlue)), agreementStart, agreementStart + agreementProtocol.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // Passing true to AbsoluteSizeSpan measures the 16 in density-independent pixels.
        spannableString.setSpan(new AbsoluteSizeSpan(16, true), privacyStart, privacyStart + privacyProtocol.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(16, true), agreementStart, agreementStart + agreementProtocol.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        
        // 隐私政策链接 - 正常Activity跳转
        spannableString.setSpan(new ClickableSpan(){
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent(getContext(), PrivacyPolicyActivity.class);
                // Type 2 opens the privacy policy and type 1, set below, opens the user agreement;
                // both go to PrivacyPolicyActivity.
                intent.putExtra("POLICY_TYPE", 2); // 隐私政策
                getContext().startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // With the underline removed, the colour span is the only visual cue for the link.
                ds.setUnderlineText(false); // 取消下划线
            }
        }, privacyStart, privacyStart + privacyProtocol.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        
        // 用户协议链接 - 正常Activity跳转
        spannableString.setSpan(new ClickableSpan(){
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent(getContext(), PrivacyPolicyActivity.class);
                intent.putExtra("POLICY_TYPE", 1); // 用户协议
                getContext().startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setUnderlineText(false); // 取消下划线
            }
        }, agreementStart, agreementStart + agreementProtocol.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        
        // LinkMovementMethod routes taps to the ClickableSpans; without it the links would only
        // look coloured.
        content.setMovementMethod(LinkMovementMethod.getInstance());
        content.setText(spannableString);
        setButtonListener(new ButtonListener() {
            // Acceptance is stored through ReaderServiceManager and ProtocolPrefs before the
            // listener is told; onAccepted always receives false from this dialog.
            @Override
            public void onConfirm(View view) {
                // 隐私政策被接受
                ReaderServiceManager.setConsent(context, true);
                
                // 保存用户同意状态
                ProtocolPrefs preference = ProtocolPrefs.getInstance(context);
                preference.setAccepted(true);
                
                // 通知监听器
                if (listener != null) {
                    listener.onAccepted(false);
                }
            }

            // Rejection mirrors confirmation: both stores are set to false, then onRejected is
            // called.
            @Override
            public void onCancel(View view) {
                // 隐私政策被拒绝
                ReaderServiceManager.setConsent(context, false);
                
                // 保存用户拒绝状态
                ProtocolPrefs preference = ProtocolPrefs.getInstance(context);
                preference.setAccepted(false);
                
                // 通知监听器
                if (listener != null) {
                    listener.onRejected();
                }
            }
        });
    }
}

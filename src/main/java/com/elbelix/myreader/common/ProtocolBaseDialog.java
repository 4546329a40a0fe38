/*
 * Base dialog that builds a titled layout with a content area and an OK/Cancel bar, leaving the
 * content to subclasses. onCreate inflates dialog_protocol, sets the title, lays out the content
 * area and the button bar, wires both buttons and calls initContent last, which a subclass
 * overrides to fill contentLayout, for example through addContent. A button click dismisses the
 * dialog and then notifies the ButtonListener, while cancel() notifies a separate
 * ProtocolCallback. setContentView triggers onContentChanged, which sizes the window to 90 percent
 * of the screen width.
 */
package com.elbelix.myreader.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.elbelix.myreader.R;

/**
 * 对话框共用部分, 提供了view的添加方法.
 */

public class ProtocolBaseDialog extends Dialog {
    public enum ButtonType {
        CONFIRM,
        CANCEL;
    }
    /**
     * Set in onCreate and reused there for the button bar; null before the dialog is created.
     */
    private LayoutInflater inflater;
    // 取消button
    protected Button cancelButton;
    // 确定button
    protected Button okButton;
    // message的内容
    protected String message;
    /**
     * Kept for inflating, dp conversion and reading the screen width.
     */
    protected Context context;
    private TextView titleView;
    /**
     * Found in onCreate by center_layout; null until then, which makes addContent a no-op.
     */
    protected LinearLayout contentLayout;

    /************
     * 对话框按钮事件的监听接口
     * <p>
     *********************************************************************/
    public interface ButtonListener{
        void onConfirm(View v);
        void onCancel(View v);
    }

    /**
     * Told through resume() after cancel(); the buttons use dismiss(), so it hears only
     * cancellation, never button clicks.
     */
    private ProtocolCallback cancelListener = null;
    private String title;
    /* 对话框按钮监听 */
    protected ButtonListener buttonListener;

    /**
     * 宽度占用比例
     */
    private float widthRatio = -1.0f;

    /********************************************************
     * 机能: 构造函数, 设置对话档Title和message信息
     * Param: context 对话档上下文环境
     *          title  对话档Title信息
     *          message  对话档显示信息
     *******************************************************/
    public ProtocolBaseDialog(Context context, String title, String message) {
        // Applies the dialog style; title and message are only stored here, and the title reaches
        // its view in onCreate.
        super(context, R.style.dialog);
        this.context = context;
        this.title = title;
        this.message = message;
    }

    protected void addContent(View v) {
        ViewGroup layout = contentLayout;
        // Silently ignores the call when the content area is not built yet or the view is null, so
        // it must run from initContent or later.
        if (null == layout || v == null)
            return;

        layout.addView(v);
    }

    public void setCancelListener(ProtocolCallback cancelListener) {
        this.cancelListener = cancelListener;
    }
    /************************************************
     * 对话框取消, 并通知取消监听
     * <p>
     *************************************************/
    @Override
    public void cancel() {
        // The dialog cancels first and the callback runs after; ProtocolActivity's callback
        // finishes that activity.
        super.cancel();

        if(cancelListener != null) {
            cancelListener.resume();
        }



    }


    /********************************************************
     * 机能:set BUTTON监听
     * Param: paramButtonListener  BUTTON监听类
     *******************************************************/
    public void setButtonListener(ButtonListener paramButtonListener) {
        this.buttonListener = paramButtonListener;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        // Runs whenever setContentView is called, including from onCreate. Width becomes 90
        // percent of DisplayUtil's screen width, truncated: 1080 px gives 972 px; the height keeps
        // the window's own value.
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = (int) (DisplayUtil.getScreenWidth(context) * 0.9);
            window.setAttributes(attributes);
        }
    }

    /**
     * throw null raises a NullPointerException, so every subclass must override this without
     * calling super; onCreate calls it as its final step.
     */
    @SuppressLint("InflateParams")
    protected void initContent() {
        // 需要由继承类完成填充content.
        throw null;
    }

    /********************************************************
     * 机能:   对话档onCreate函数, 创建对话档布局
     *******************************************************/
    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must come before setContentView, or the framework throws
        // AndroidRuntimeException.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        inflater = LayoutInflater.from(context);
        LinearLayout bottomLayout = (LinearLayout) inflater.inflate(R.layout.dialog_protocol, null);
        setContentView(bottomLayout);
        titleView = (TextView) findViewById(R.id.uniform_dialog_title);
        // The title passed to the constructor is shown here; the layout must contain
        // uniform_dialog_title or setText throws.
        titleView.setText(title);

        contentLayout = (LinearLayout) findViewById(R.id.center_layout);
        // Without center_layout onCreate stops here: no button bar, no click listeners and no
        // initContent.
        if (null == contentLayout)
            return;

        TableLayout.LayoutParams contentParams = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        // The content area gets weight 50 against the button bar's weight 1, with 20 dp margins on
        // top and sides and 40 dp below.
        contentParams.weight = 50;

        contentParams.setMargins((int)DisplayUtil.dpToPx(context, 20), (int)DisplayUtil.dpToPx(context, 20),
                (int)DisplayUtil.dpToPx(context, 20), (int)DisplayUtil.dpToPx(context, 40));

        contentLayout.setLayoutParams(contentParams);

        // ok & cancel
        View bottomButtonView = inflater.inflate(R.layout.protocol_base_dialog_bottom, null);
        // The bar is 40 dp tall with 15 dp side and 12 dp vertical margins and is appended after
        // everything in dialog_protocol; it has to be added before the lookups below, which search
        // bottomLayout.
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                (int)DisplayUtil.dpToPx(context, 40));
        params.weight = 1;
        params.setMargins((int)DisplayUtil.dpToPx(context, 15), (int)DisplayUtil.dpToPx(context, 12),
                (int)DisplayUtil.dpToPx(context, 15), (int)DisplayUtil.dpToPx(context, 12));
        bottomButtonView.setLayoutParams(params);
        bottomLayout.addView(bottomButtonView);

        okButton = (Button) bottomLayout.findViewById(R.id.base_okBtn);
        cancelButton = (Button) bottomLayout.findViewById(R.id.base_cancelBtn);

        // 确定按钮事件监听
        if (null != okButton) {
            // Dismisses first and only then calls the listener; the cancel button does the same,
            // and since dismiss() does not go through cancel(), cancelListener is not told.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (null != buttonListener)
                        buttonListener.onConfirm(v);
                }
            });
        }

        // 取消按钮事件监听
        if (null != cancelButton) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (null != buttonListener)
                        buttonListener.onCancel(v);
                }
            });
        }

        // Called last so an override can rely on contentLayout and both buttons already existing.
        initContent();
    }

    @Override
    public void setTitle(int titleId) {
        // Only updates a title view that already exists and skips super.setTitle; before onCreate
        // the call is dropped and the constructor title is shown.
        if (null != titleView) {
            titleView.setText(titleId);
        }
    }

}

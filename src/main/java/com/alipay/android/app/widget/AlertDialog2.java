/*
 * A Dialog that shows a title, a message, an optional custom view or single-choice list, and up to
 * two buttons, all taken from an AlertParams filled by the nested Builder. Builder.create passes
 * the params to the constructor, then apply turns each button's text and listener into a handler
 * Message through setButton. onCreate later inflates the layout, looks up its views and runs the
 * setup steps, which read those params. A button click sends a copy of its Message to
 * ButtonHandler on the main looper, which calls the listener, and then queues a dismiss message.
 */
package com.alipay.android.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.android.app.resource.ResourceUtils;

import java.lang.ref.WeakReference;

public class AlertDialog2 extends Dialog implements DialogInterface {
    private Button negativeButton;
    private Button positiveButton;
    private View buttonPanel;
    private TextView titleView;
    private TextView messageView;
    private ImageView iconView;
    private FrameLayout customPanel;
    private View spacerView;
    /**
     * The same object the Builder holds; setButton writes into it and the setup methods read it
     * only in onCreate, so changes made before onCreate show and later ones do not.
     */
    private AlertParams params;
    private ListView listView;
    private int checkedItem = -1;
    /**
     * Points to this dialog; the listeners pass it to callbacks and as the object of the dismiss
     * message.
     */
    private DialogInterface dialogInterface;
    private Handler handler;
    private DialogInterface.OnClickListener clickListener;
    private ListAdapter adapter;
    /**
     * Shared by both buttons; each button's tag, set in setupButtons, carries the Message to send.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Message msg = (Message) v.getTag();
            // A null tag means the button was set without a listener, so the click only dismisses.
            if (msg == null) {
                dismiss();
            } else {
                // A copy is sent so the stored Message stays unsent and can serve later clicks;
                // the dismiss message goes to the same handler after it, so the listener runs
                // before the dialog is dismissed.
                msg = Message.obtain(msg);
                if (msg != null) {
                    msg.sendToTarget();
                }
                handler.obtainMessage(ButtonHandler.MSG_DISMISS, dialogInterface).sendToTarget();
            }
        }
    };
    /**
     * Read once per dialog at construction; setupButtons uses it to choose which button view gets
     * the positive text.
     */
    private boolean isHoneycomb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;


    /**
     * No views exist until onCreate, so all view setup waits for it.
     */
    public AlertDialog2(AlertParams params) {
        super(params.context, ResourceUtils.getDialogTheme());

        this.params = params;
        dialogInterface = this;
        handler = new ButtonHandler(dialogInterface);
    }


    /**
     * Sets the title of the alert dialog.
     */
    private void setupTitle() {
        // TextUtils.isEmpty is true for null or zero length; then both title and icon views are
        // hidden and params.icon is ignored.
        if (TextUtils.isEmpty(params.title)) {
            titleView.setVisibility(View.GONE);
            iconView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.VISIBLE);
            if (params.icon != null) {
                // The icon is drawn to the left of the title text, at its own size.
                titleView.setCompoundDrawablesWithIntrinsicBounds(params.icon, null, null, null);
            }
            titleView.setText(params.title);
        }
    }

    /**
     * Setup the message
     */
    private void setupMessage() {
        // For example, a builder given both setMessage and setView shows only the view.
        boolean showMessage = !TextUtils.isEmpty(params.message) && (params.view == null);
        if (showMessage) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(params.message);
        } else {
            messageView.setVisibility(View.GONE);
        }
    }


    /**
     * Setup the view
     */
    private void setupCustomView() {
        // Without a custom view the panel keeps whatever the layout put in it.
        if (params.view != null) {
            // Cleared first so the panel holds params.view and, added after it, the single-choice list.
            customPanel.removeAllViews();
            customPanel.addView(params.view);
        }
    }


    /**
     * Setup the single-choice list set by the builder, in the custom panel (a FrameLayout, drawn over any custom view)
     */
    private void setupListView() {
        // Each tap passes the row's position as the which argument, e.g. the third row calls
        // onClick(dialog, 2); nothing here dismisses the dialog.
        if (params.isSingleChoice) {
            listView = new ListView(getContext());
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setAdapter(params.adapter);
            listView.setItemChecked(params.checkedItem, true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    params.onClickListener.onClick(dialogInterface, position);
                }
            });
            customPanel.addView(listView);
        }
    }


    /**
     * Setup the buttons
     *
     * @return whether any button is shown
     */
    private boolean setupButtons() {
        Button positiveButton, negativeButton;
        // Before Honeycomb the two buttons are used in the opposite order.
        if (!isHoneycomb) {
            positiveButton = this.negativeButton;
            negativeButton = this.positiveButton;
        } else {
            positiveButton = this.positiveButton;
            negativeButton = this.negativeButton;
        }
        // Ends at 0, 1 or 2; e.g. only a negative text gives 1, which shows the panel and spacer,
        // while 0 hides both.
        int buttonCount = 0;
        if (TextUtils.isEmpty(params.positiveButtonText)) {
            positiveButton.setVisibility(View.GONE);
        } else {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setText(params.positiveButtonText);
            positiveButton.setOnClickListener(buttonClickListener);
            // The tag is the Message built in setButton, or null when no listener was given, and
            // buttonClickListener reads it.
            positiveButton.setTag(params.positiveButtonMessage);
            buttonCount = 1;
        }

        if (TextUtils.isEmpty(params.negativeButtonText)) {
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(params.negativeButtonText);
            negativeButton.setOnClickListener(buttonClickListener);
            negativeButton.setTag(params.negativeButtonMessage);
            buttonCount++;
        }
        buttonPanel.setVisibility(buttonCount != 0 ? View.VISIBLE : View.GONE);
        spacerView.setVisibility(buttonCount != 0 ? View.VISIBLE : View.GONE);
        return buttonCount != 0;
    }


    /**
     * Accepts only -1 (positive) or -2 (negative), the values of DialogInterface.BUTTON_POSITIVE
     * and BUTTON_NEGATIVE; any other code throws. Text and Message go into params, so only calls
     * made before onCreate are shown.
     */
    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener, Message msg) {
        final int BUTTON_POSITIVE = -1;

        final int BUTTON_NEGATIVE = -2;

        // A given msg is used as is; with only a listener it is wrapped in a handler Message whose
        // what is the button code, e.g. -1, which ButtonHandler later dispatches as
        // onClick(dialog, -1).
        if (msg == null && listener != null) {
            msg = handler.obtainMessage(whichButton, listener);
        }

        switch (whichButton) {

            case BUTTON_POSITIVE:
                params.positiveButtonText = text;
                params.positiveButtonMessage = msg;
                break;
            case BUTTON_NEGATIVE:
                params.negativeButtonText = text;
                params.negativeButtonMessage = msg;
                break;

            default:
                throw new IllegalArgumentException("Button does not exist");
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must be looked up before the setup steps, which dereference them.
        setContentView(ResourceUtils.getDialogLayout());

        negativeButton = (Button) findViewById(ResourceUtils.getNegativeButtonId());
        positiveButton = (Button) findViewById(ResourceUtils.getPositiveButtonId());
        buttonPanel = findViewById(ResourceUtils.getButtonPanelId());
        titleView = (TextView) findViewById(ResourceUtils.getTitleId());
        messageView = (TextView) findViewById(ResourceUtils.getMessageId());
        iconView = (ImageView) findViewById(ResourceUtils.getIconId());
        customPanel = (FrameLayout) findViewById(ResourceUtils.getCustomPanelId());
        spacerView = findViewById(ResourceUtils.getSpacerId());

        setupTitle();
        setupMessage();
        setupCustomView();
        setupListView();
        setupButtons();
    }


    /**
     * Plain holder filled by Builder and setButton, shared by reference between a builder and each
     * dialog it creates.
     */
    private static class AlertParams {
        public int checkedItem = -1;
        boolean isSingleChoice = false;
        View view;
        Context context;
        Drawable icon;
        CharSequence title;
        CharSequence message;
        CharSequence positiveButtonText;
        CharSequence negativeButtonText;
        DialogInterface.OnCancelListener onCancelListener;
        DialogInterface.OnKeyListener onKeyListener;
        boolean cancelable = false;
        DialogInterface.OnClickListener positiveButtonListener, negativeButtonListener;
        Message positiveButtonMessage, negativeButtonMessage;
        DialogInterface.OnClickListener onClickListener;
        ListAdapter adapter;
    }


    /**
     * Bound to the main looper, so listeners run there whichever thread sent the click message.
     */
    private static final class ButtonHandler extends Handler {

        /**
         * 1 does not collide with the button codes -1, -2 and -3 handled in the same switch.
         */
        private static final int MSG_DISMISS = 1;

        /**
         * Held weakly, so this field alone does not keep the dialog reachable.
         */
        private WeakReference<DialogInterface> dialogRef;

        public ButtonHandler(DialogInterface dialog) {
            super(Looper.getMainLooper());
            dialogRef = new WeakReference<DialogInterface>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DialogInterface.BUTTON_POSITIVE:
                case DialogInterface.BUTTON_NEGATIVE:
                case DialogInterface.BUTTON_NEUTRAL:
                    ((DialogInterface.OnClickListener) msg.obj).onClick(dialogRef.get(), msg.what);
                    break;
                case MSG_DISMISS:
                    ((DialogInterface) msg.obj).dismiss();
                    break;
            }
        }

    }

    public static class Builder {
        /**
         * Passed by reference to each created dialog, so later builder calls still change a dialog
         * whose onCreate has not run.
         */
        private final AlertParams params;

        public Builder(Context context) {
            params = new AlertParams();
            params.context = context;
        }

        public Builder setIcon(Drawable icon) {
            params.icon = icon;
            return this;
        }


        public Builder setIcon(int iconId) {
            return setIcon(params.context.getResources().getDrawable(iconId));
        }


        public Builder setTitle(int title) {
            return setTitle(params.context.getText(title));
        }


        public Builder setTitle(CharSequence title) {
            params.title = title;
            return this;
        }

        public Builder setMessage(int message) {
            params.message = params.context.getText(message);
            return this;
        }


        public Builder setMessage(CharSequence message) {
            params.message = message;
            return this;
        }

        public Builder setView(View view) {
            params.view = view;
            return this;
        }

        public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
            return setPositiveButton(params.context.getString(text), listener);
        }


        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            params.positiveButtonText = text;
            params.positiveButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
            return setNegativeButton(params.context.getText(text), listener);
        }


        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            params.negativeButtonText = text;
            params.negativeButtonListener = listener;
            return this;
        }

        /**
         * The listener receives row positions, not button codes.
         */
        public Builder setSingleChoiceItems(ListAdapter adapter, int checkedItem, final DialogInterface.OnClickListener listener) {
            params.isSingleChoice = true;
            params.adapter = adapter;
            params.onClickListener = listener;
            params.checkedItem = checkedItem;
            return this;
        }


        /**
         * Creates a {@link AlertDialog2} with the arguments supplied to this builder. Calling this method does not display the dialog. If no additional
         * processing is needed, {@link #show()} may be called instead to both create and display the dialog.
         */
        public AlertDialog2 create() {
            AlertDialog2 dialog = new AlertDialog2(params);
            // Buttons go through setButton so their listeners become handler Messages before the
            // dialog is shown.
            apply(dialog);
            // Touches outside never cancel; cancelling by the back key follows params.cancelable,
            // false unless setCancelable(true) came first.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(params.cancelable);
            dialog.setOnCancelListener(params.onCancelListener);
            if (params.onKeyListener != null) {
                dialog.setOnKeyListener(params.onKeyListener);
            }
            return dialog;
        }

        public void setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
            this.params.onKeyListener = onKeyListener;
        }


        /**
         * Must be called before create, which reads the flag once.
         */
        public void setCancelable(boolean cancelable) {
            params.cancelable = cancelable;
        }


        /**
         * Passes the button texts and listeners supplied to this builder on to the given dialog.
         */
        public void apply(AlertDialog2 dialog) {
            // A null text skips the button; an empty non-null text still reaches setButton, but
            // setupButtons then hides it.
            if (params.positiveButtonText != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, params.positiveButtonText, params.positiveButtonListener, null);
            }
            if (params.negativeButtonText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, params.negativeButtonText, params.negativeButtonListener, null);
            }
        }


        /**
         * Creates a {@link AlertDialog2} with the arguments supplied to this builder and {@link Dialog#show()}'s the dialog.
         */
        public AlertDialog2 show() {
            // create sets up the dialog first, so show runs onCreate with params already complete.
            AlertDialog2 dialog = create();
            dialog.show();
            return dialog;
        }

    }

}

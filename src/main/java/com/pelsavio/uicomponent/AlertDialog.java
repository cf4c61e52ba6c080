/*
 * Dialog that inflates its own layout into the appcompat AlertDialog and routes the title,
 * message, view, button and list setters to views in that layout. Builder stores settings; create
 * builds the dialog, calls setupDialogContext to fill or hide each part, optionally installs a
 * choice list, then sets the window width. List state lives in mList. DlgAdapter draws it, and
 * both the row click in onItemClick and the radio button's own click go through setRadioChecked,
 * which moves the single checked mark and refreshes the list.
 */
package com.pelsavio.uicomponent;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelsavio.util.Log;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.us.R;

import java.util.ArrayList;
import java.util.List;

public class AlertDialog extends androidx.appcompat.app.AlertDialog implements AdapterView.OnItemClickListener {
    private static final String LOG_TAG = "AlertDialog";
    private View mLogo;
    private TextView mTitle;
    private FrameLayout mCustomView;
    private TextView mMessage;
    private ListView mListView;
    private View mLyButtons;
    private Button mBtnNegative;
    private Button mBtnNeutral;
    private Button mBtnPositive;
    /**
     * Left true for setSingleChoiceItems and set false for setItems, where rows show text without
     * a radio button.
     */
    private boolean mShowRadioOrCheckbox = true;
    private Context mContext;
    private boolean mIsSingleChoice;
    /**
     * Index of the checked row; may be negative or past the end, which setRadioChecked tolerates.
     */
    private int mCheckedItem;

    private List<ItemData> mList;
    private DlgAdapter mAdapter;
    private DialogInterface.OnClickListener mOnClickListener;

    public AlertDialog(Context context) {
        super(context);
        initView(context);
        // initView uses its parameter rather than mContext, so assigning mContext after it is
        // fine; DlgAdapter reads mContext only later, when rows are drawn.
        mContext = context;
    }

    public AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView(context);
        mContext = context;
    }

    protected AlertDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, 0);
        initView(context);
        mContext = context;
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);
    }

    /**
     * Must run before any setter, because every override below writes into the views cached here.
     */
    private void initView(Context context) {
        View loginView = LayoutInflater.from(context).inflate(R.layout.common_dialog, null);
        mLogo = loginView.findViewById(R.id.logo);
        mTitle = loginView.findViewById(R.id.title);
        mMessage = loginView.findViewById(R.id.message);
        mCustomView = loginView.findViewById(R.id.custom);
        mListView = loginView.findViewById(R.id.list);
        mLyButtons = loginView.findViewById(R.id.ly_buttons);
        mBtnNegative = loginView.findViewById(R.id.btn_cancel);
        mBtnNeutral = loginView.findViewById(R.id.btn_neutral);
        mBtnPositive = loginView.findViewById(R.id.btn_ok);

        // The custom container and list stay hidden until setView or setSingleChoiceItems fills
        // them.
        mCustomView.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        // Calls super because this class's own setView adds into mCustomView, which would nest the
        // layout inside itself.
        super.setView(loginView, 0, 0, 0, 0);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Writes to the layout's title view. If setupDialogContext already hid it for an empty
        // title, this text stays invisible.
        mTitle.setText(title);
    }

    @Override
    public void setMessage(CharSequence message) {
        mMessage.setText(message);
    }

    @Override
    public void setView(View view) {
        // Adds without clearing, so each call stacks another child in the container.
        mCustomView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mCustomView.setVisibility(View.VISIBLE);
    }


    @Override
    public void setView(View view, int viewSpacingLeft, int viewSpacingTop, int viewSpacingRight, int viewSpacingBottom) {
        mCustomView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The spacing becomes padding on the container, not on the added view.
        mCustomView.setPadding(viewSpacingLeft, viewSpacingTop, viewSpacingRight, viewSpacingBottom);
        mCustomView.setVisibility(View.VISIBLE);
    }

    @Override
    public Button getButton(int whichButton) {
        // Any code other than the three DialogInterface button constants gets null, which both
        // setButton overloads check for.
        switch (whichButton) {
            case DialogInterface.BUTTON_NEGATIVE:
                return mBtnNegative;
            case DialogInterface.BUTTON_NEUTRAL:
                return mBtnNeutral;
            case DialogInterface.BUTTON_POSITIVE:
                return mBtnPositive;
        }
        return null;
    }

    @Deprecated
    @Override
    public void setButton(int whichButton, CharSequence text, Message msg) {
        // Only the text is applied; the Message is not used.
        Button btn = getButton(whichButton);
        if (btn != null) {
            btn.setText(text);
        }
    }

    @Override
    public void setButton(int whichButton, CharSequence text, OnClickListener listener) {
        Button btn = getButton(whichButton);
        if (btn != null) {
            btn.setText(text);
            // The wrapped listener calls the caller's listener and then dismisses. A null listener
            // leaves the button with no click handler, so tapping it neither notifies nor
            // dismisses.
            btn.setOnClickListener(convertDialogOnClickListener(this, listener, whichButton));
        }

    }

    @Deprecated
    @Override
    public void setCustomTitle(View customTitleView) {

    }

    @Deprecated
    @Override
    public void setIcon(int resId) {

    }

    @Deprecated
    @Override
    public void setIcon(Drawable icon) {

    }

    @Deprecated
    @Override
    public void setIconAttribute(int attrId) {

    }

    @Override
    public ListView getListView() {
        return mListView;
    }

    /**
     * Builds one ItemData per entry, checked only at checkedItem. For example, three items with
     * checkedItem 1 give false, true, false, and checkedItem -1 gives none checked.
     */
    private void setSingleChoiceItems(CharSequence[] typeArray, int checkedItem, OnClickListener onClickListener, boolean showRadioOrCheckbox) {
        mListView.setVisibility(View.VISIBLE);
        mList = new ArrayList<>();
        for (int i = 0; i < typeArray.length; i++) {
            ItemData item = new ItemData();
            item.cs = typeArray[i];
            item.checked = checkedItem == i ? true : false;
            mList.add(item);
        }
        mCheckedItem = checkedItem;
        mIsSingleChoice = true;
        mShowRadioOrCheckbox = showRadioOrCheckbox;
        mOnClickListener = onClickListener;
        mAdapter = new DlgAdapter();
        mListView.setAdapter(mAdapter);
        // This dialog handles row taps itself in onItemClick.
        mListView.setOnItemClickListener(this);
        // Height 0 removes the separators between rows.
        mListView.setDividerHeight(0);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
    }

    /**
     * Adapts a DialogInterface listener to a button click, passing a fixed which code. Returns
     * null for a null listener, so the button gets no handler.
     */
    private static View.OnClickListener convertDialogOnClickListener(final AlertDialog dialog, final OnClickListener listener, final int which) {
        if (null == listener) return null;
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClick(dialog, which);
                dialog.dismiss();
            }
        };
    }

    private class DlgAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // An empty list is reported until setSingleChoiceItems creates mList.
            if (mList != null) {
                return mList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (mList != null) {
                return mList.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Checkbox and radio visibility are decided only when a row is first inflated;
            // recycled rows keep that setting. With setItems, single choice is true and indicators
            // are off, so both stay hidden.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.common_dialog_item, null);
                holder = new ViewHolder();
                holder.tvItem = convertView.findViewById(R.id.desc);
                holder.cbSelected = convertView.findViewById(R.id.checkbox);
                holder.radioButton = convertView.findViewById(R.id.radio);
                holder.cbSelected.setVisibility(!mIsSingleChoice && mShowRadioOrCheckbox ? View.VISIBLE : View.GONE);
                holder.radioButton.setVisibility(mIsSingleChoice && mShowRadioOrCheckbox ? View.VISIBLE : View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ItemData item = mList.get(position);
            holder.tvItem.setText(item.cs);
            if (mShowRadioOrCheckbox) {
                if (mIsSingleChoice) {
                    // The listener is replaced on every bind so that it captures this row's
                    // current position and item, not those of the item the recycled view showed
                    // before.
                    holder.radioButton.setOnClickListener(null);
                    holder.radioButton.setChecked(item.checked);
                    holder.radioButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Tapping an already checked radio button does nothing, so the
                            // listener does not fire again.
                            if (item.checked) {
                                return;
                            }
                            // setRadioChecked refreshes the adapter, which rebinds every row with
                            // its new checked state.
                            setRadioChecked(position);
                            if (mOnClickListener != null) {
                                mOnClickListener.onClick(AlertDialog.this, position);
                            }
                        }
                    });
                } else {
                    // The change listener is cleared before setChecked so that binding a recycled
                    // row does not fire the previous row's listener.
                    holder.cbSelected.setOnCheckedChangeListener(null);
                    holder.cbSelected.setChecked(item.checked);
                    holder.cbSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        }
                    });
                }
            }
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row can be tapped, including the one already checked.
            return true;
        }
    }

    /**
     * Cached in each row's tag so recycled rows skip repeated findViewById calls.
     */
    private class ViewHolder {
        public TextView tvItem;
        public CheckBox cbSelected;
        public RadioButton radioButton;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows from getView always carry a holder; any view without one is ignored.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder != null) {
            Log.e(LOG_TAG, "onItemClick: " + position);
            ItemData item = mList.get(position);
            // Unlike the radio button's own click, tapping an already checked row still notifies
            // mOnClickListener. With setItems this is what reports the tap, and the dialog stays
            // open because nothing here dismisses it.
            if (mIsSingleChoice) {
                if (!item.checked) {
                    setRadioChecked(position);
                }
            } else {
                holder.cbSelected.setChecked(!holder.cbSelected.isChecked());
            }
            if (mOnClickListener != null) {
                mOnClickListener.onClick(AlertDialog.this, position);
            }
        }
    }

    /**
     * position must be a valid index into mList. Example: with mCheckedItem 2 and position 0, item
     * 2 is cleared, item 0 is checked and mCheckedItem becomes 0.
     */
    private void setRadioChecked(int position) {
        // a negative checked item means nothing was selected yet
        if (mCheckedItem >= 0 && mCheckedItem < mList.size()) {
            mList.get(mCheckedItem).checked = false;
        }
        mList.get(position).checked = true;
        mCheckedItem = position;
        mAdapter.notifyDataSetChanged();
    }

    private class ItemData {
        public CharSequence cs;
        public boolean checked;
    }

    /**
     * Collects settings without creating views; nothing is inflated until create runs.
     */
    public static class Builder {
        private Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private View mCustomView;

        private CharSequence mNegativeButtonText;
        private CharSequence mNeutralButtonText;
        private CharSequence mPositiveButtonText;

        private OnClickListener mNegativeButtonListener;
        private OnClickListener mNeutralButtonListener;
        private OnClickListener mPositiveButtonListener;
        private CharSequence[] mItems;
        private boolean mShowTmmsLogo;
        private boolean mIsSingleChoice;
        private OnCancelListener mOnCancelListener;
        private OnKeyListener mOnKeyListener;
        private OnClickListener mOnClickListener;
        private boolean mCancelable = true;
        private boolean mShowRadioOrCheckbox = true;
        /**
         * Defaults to 0, so setItems marks item 0 as checked internally even though no indicator
         * is shown.
         */
        private int mCheckedItem;
        /**
         * -1 means no theme was given, and create then falls back to R.style.MyDialog; 0 or more
         * is passed through unchanged.
         */
        private int mThemeResId = -1;
        private OnDismissListener mOnDismissListener;

        public Builder(Context ctx) {
            mContext = ctx;
        }

        public Builder(Context ctx, int themeResId) {
            mContext = ctx;
            mThemeResId = themeResId;
        }

        /**
         * The logo is hidden unless this is set to true.
         */
        public Builder setShowLogo(boolean show) {
            mShowTmmsLogo = show;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            // The resource is resolved immediately with the builder's context.
            mTitle = mContext.getText(titleId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setMessage(int messageId) {
            mMessage = mContext.getText(messageId);
            return this;
        }

        public Builder setView(View customView) {
            mCustomView = customView;
            return this;
        }

        public Builder setNegativeButton(int negativeButtonTextId, final OnClickListener listener) {
            mNegativeButtonText = mContext.getText(negativeButtonTextId);
            mNegativeButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence negativeButtonText, final OnClickListener listener) {
            mNegativeButtonText = negativeButtonText;
            mNegativeButtonListener = listener;
            return this;
        }

        public Builder setPositiveButton(int positiveButtonTextId, final OnClickListener listener) {
            mPositiveButtonText = mContext.getText(positiveButtonTextId);
            mPositiveButtonListener = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence positiveButtonText, final OnClickListener listener) {
            mPositiveButtonText = positiveButtonText;
            mPositiveButtonListener = listener;
            return this;
        }

        public Builder setNeutralButton(int neutralButtonTextId, final OnClickListener listener) {
            mNeutralButtonText = mContext.getText(neutralButtonTextId);
            mNeutralButtonListener = listener;
            return this;
        }

        public Builder setNeutralButton(CharSequence neutralButtonText, final OnClickListener listener) {
            mNeutralButtonText = neutralButtonText;
            mNeutralButtonListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setOnCancelListener(OnCancelListener onCancelListener) {
            mOnCancelListener = onCancelListener;
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener onDismissListener) {
            mOnDismissListener = onDismissListener;
            return this;
        }

        public Builder setOnKeyListener(OnKeyListener onKeyListener) {
            mOnKeyListener = onKeyListener;
            return this;
        }

        public Builder setSingleChoiceItems(int itemsId, int checkedItem, OnClickListener listener) {
            // Loads the array resource now, so a bad id throws here rather than in create.
            mItems = mContext.getResources().getTextArray(itemsId);
            mOnClickListener = listener;
            mCheckedItem = checkedItem;
            mIsSingleChoice = true;
            return this;
        }

        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, OnClickListener listener) {
            mItems = items;
            mOnClickListener = listener;
            mCheckedItem = checkedItem;
            mIsSingleChoice = true;
            return this;
        }

        /**
         * The icon id is ignored.
         */
        public Builder setIcon(int iconId) {
            return this;
        }

        /**
         * Reuses the single-choice list with indicators turned off, so each row acts as a plain
         * tappable entry.
         */
        public Builder setItems(CharSequence[] items, OnClickListener listener) {
            mItems = items;
            mOnClickListener = listener;
            mIsSingleChoice = true;
            mShowRadioOrCheckbox = false;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog;
            // Example: Builder(ctx) leaves -1 and gets R.style.MyDialog, while Builder(ctx, 0)
            // passes 0 to the constructor.
            if (mThemeResId >= 0) {
                dialog = new AlertDialog(mContext, mThemeResId);
            } else {
                dialog = new AlertDialog(mContext, R.style.MyDialog);
            }
            dialog.setCancelable(mCancelable);
            // Tapping outside cancels the dialog only when it is cancelable.
            if (mCancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            setupDialogContext(dialog);
            if (mIsSingleChoice) {
                // The list appears only if setSingleChoiceItems or setItems was called.
                dialog.setSingleChoiceItems(mItems, mCheckedItem, mOnClickListener, mShowRadioOrCheckbox);
            }
            // Cancel and dismiss listeners are always set, even when null; the key listener is set
            // only when one was given.
            dialog.setOnCancelListener(mOnCancelListener);
            dialog.setOnDismissListener(mOnDismissListener);
            if (mOnKeyListener != null) {
                dialog.setOnKeyListener(mOnKeyListener);
            }
            DisplayMetrics metrics = dialog.getContext().getResources().getDisplayMetrics();
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            // Width is 80 percent of the screen width in pixels, truncated. For example, 1080
            // pixels gives 864.
            params.width = (int)(metrics.widthPixels * 0.8);
            dialog.getWindow().setAttributes(params);
            View decorView = dialog.getWindow().getDecorView();
            // Debug output only. The left padding is converted to dp, while the other three
            // paddings are logged in raw pixels.
            android.util.Log.d("commdialog", "create: " + Utils.convertPixelToDp(decorView.getPaddingLeft(), mContext) + ", " + decorView.getPaddingRight() + ", " + decorView.getPaddingTop() + ", " + decorView.getPaddingBottom());
            return dialog;
        }

        /**
         * Every call builds and shows a new dialog from the current settings.
         */
        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }

        /**
         * A null or empty title, message or button text hides the matching view rather than
         * showing it blank. A button that has text but a null listener is shown, but tapping it
         * does not dismiss the dialog.
         */
        private void setupDialogContext(AlertDialog dialog) {
            if (!mShowTmmsLogo) {
                dialog.mLogo.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(mTitle)) {
                dialog.mTitle.setText(mTitle);
            } else {
                dialog.mTitle.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(mMessage)) {
                dialog.mMessage.setText(mMessage);
            } else {
                dialog.mMessage.setVisibility(View.GONE);
            }
            if (mCustomView != null) {
                dialog.setView(mCustomView);
            }
            int btnCount = 0;

            if (!TextUtils.isEmpty(mNegativeButtonText)) {
                ++btnCount;
                dialog.mBtnNegative.setText(mNegativeButtonText);
                dialog.mBtnNegative.setOnClickListener(convertDialogOnClickListener(dialog, mNegativeButtonListener, DialogInterface.BUTTON_NEGATIVE));
            } else {
                dialog.mBtnNegative.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(mPositiveButtonText)) {
                ++btnCount;
                dialog.mBtnPositive.setText(mPositiveButtonText);
                dialog.mBtnPositive.setOnClickListener(convertDialogOnClickListener(dialog, mPositiveButtonListener, DialogInterface.BUTTON_POSITIVE));
            } else {
                dialog.mBtnPositive.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(mNeutralButtonText)) {
                ++btnCount;
                dialog.mBtnNeutral.setText(mNeutralButtonText);
                dialog.mBtnNeutral.setOnClickListener(convertDialogOnClickListener(dialog, mNeutralButtonListener, DialogInterface.BUTTON_NEUTRAL));
            } else {
                dialog.mBtnNeutral.setVisibility(View.GONE);
            }

            // With no button text set, the whole button row is hidden so no empty bar remains.
            if (btnCount < 1) {
                dialog.mLyButtons.setVisibility(View.GONE);
            }
        }
    }
}

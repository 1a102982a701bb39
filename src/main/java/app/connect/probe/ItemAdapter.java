/*
 * Supplies a list of eighteen category rows. Each row is drawn as a card holding a half-filled
 * progress bar, a label and three buttons whose colors are resolved from the theme for that row's
 * position. The labels are read from string resources once in the constructor, and getItem and
 * getView index that array by position. Each card carries its position as an Integer tag and sends
 * clicks to onClick, which hands the position to the hosting context's rebuildWithListState.
 */
package app.connect.probe;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;

import com.obravel.sounds.NeededBeginningsDictionarycom;
import com.obravel.sounds.HavingAdvertisingPots;
import com.obravel.sounds.R;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

public class ItemAdapter extends BaseAdapter implements View.OnClickListener {
    public final Context context;
    public final String[] labels;

    /**
     * All eighteen strings are resolved here, so rows never re-read resources, and the array
     * length fixes getCount.
     */
    public ItemAdapter(Context context) {
        this.context = context;
        this.labels = new String[]{StringResources.getString(context, R.string.category_name_01), StringResources.getString(context, R.string.category_name_02), StringResources.getString(context, R.string.category_name_03), StringResources.getString(context, R.string.category_name_04), StringResources.getString(context, R.string.category_name_05), StringResources.getString(context, R.string.category_name_06), StringResources.getString(context, R.string.category_name_07), StringResources.getString(context, R.string.category_name_08), StringResources.getString(context, R.string.category_name_09), StringResources.getString(context, R.string.category_name_10), StringResources.getString(context, R.string.category_name_11), StringResources.getString(context, R.string.category_name_12), StringResources.getString(context, R.string.category_name_13), StringResources.getString(context, R.string.category_name_14), StringResources.getString(context, R.string.category_name_15), StringResources.getString(context, R.string.category_name_16), StringResources.getString(context, R.string.category_name_17), StringResources.getString(context, R.string.category_name_18)};
    }

    public int getCount() {
        return this.labels.length;
    }

    /**
     * Returns the label string. position must lie in 0..17, or the array access throws.
     */
    public Object getItem(int position) {
        return this.labels[position];
    }

    /**
     * The position doubles as the row id.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds a new view tree on every call and never reuses convertView. The tree is card, then
     * the vertical outerContainer holding progress, button row and divider, then the horizontal
     * container holding the label and the left, center and right buttons.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        NeededBeginningsDictionarycom.dpToPx(this.context, 10);
        CardView card = new CardView(this.context);
        card.setRadius(10.0f);
        card.setClickable(true);
        // Every row has a fixed height of 80 dp, and its children are centered.
        LinearLayout outerContainer = new LinearLayout(this.context);
        outerContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NeededBeginningsDictionarycom.dpToPx(this.context, 80)));
        outerContainer.setOrientation(LinearLayout.VERTICAL);
        outerContainer.setGravity(Gravity.CENTER);
        LinearLayout container = new LinearLayout(this.context);
        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER);
        TextView label = new TextView(this.context);
        label.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        label.setGravity(Gravity.CENTER);
        // The label width is forced to 50 dp, so the buttons start at the same offset in every
        // row.
        label.setWidth(NeededBeginningsDictionarycom.dpToPx(this.context, 50));
        int btnHeight = NeededBeginningsDictionarycom.dpToPx(this.context, 42);
        Button leftButton = new AppCompatButton(this.context);
        leftButton.setHeight(btnHeight);
        leftButton.setTypeface(Constants.typeface);
        leftButton.setText(StringResources.getString(this.context, R.string.item_button_left));
        // The buttons are made non-clickable, so a tap is not consumed by a button and goes to the
        // clickable card and onClick.
        leftButton.setClickable(false);
        Button centerButton = new AppCompatButton(this.context);
        centerButton.setHeight(btnHeight);
        centerButton.setTypeface(Constants.typeface);
        centerButton.setText(StringResources.getString(this.context, R.string.item_button_center));
        centerButton.setClickable(false);
        Button rightButton = new AppCompatButton(this.context);
        rightButton.setHeight(btnHeight);
        rightButton.setTypeface(Constants.typeface);
        rightButton.setText(StringResources.getString(this.context, R.string.item_button_right));
        rightButton.setClickable(false);
        // Horizontal and determinate; the calls further down fill it to 50 of 100.
        ProgressBar progress = new ProgressBar(this.context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NeededBeginningsDictionarycom.dpToPx(this.context, 10)));
        progress.setIndeterminate(false);
        View divider = new View(this.context);
        divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NeededBeginningsDictionarycom.dpToPx(this.context, 10)));
        // The order of these addView calls sets the vertical order: progress on top, buttons in
        // the middle, divider at the bottom.
        outerContainer.addView(progress);
        outerContainer.addView(container);
        outerContainer.addView(divider);
        container.addView(label);
        container.addView(leftButton);
        container.addView(centerButton);
        container.addView(rightButton);
        card.addView(outerContainer);
        // bg and textColor are fixed white and black, not theme values. They color the label, the
        // card and the button texts.
        int bg = ContextCompat.getColor(this.context, android.R.color.white);
        int textColor = ContextCompat.getColor(this.context, android.R.color.black);
        int[] attrs = new int[]{R.attr.colorPrimary, R.attr.colorPrimaryDark, android.R.attr.textColorPrimary, R.attr.colorAccent, R.attr.customAttrColorPrimaryLight, R.attr.customAttrBtnMP3QueuedColor, R.attr.customAttrBtnMP3DownloadedColor};
        int[] defaultIds = new int[]{android.R.color.white, android.R.color.white, android.R.color.white, android.R.color.white, android.R.color.white, android.R.color.white, android.R.color.white};
        // Theme colors for this position, white where an attribute is not set.
        attrs = NeededBeginningsDictionarycom.resolveColors(this.context, attrs, defaultIds, position);
        // The progress drawable is also chosen per position.
        progress.setProgressDrawable(NeededBeginningsDictionarycom.createProgressDrawable(this.context, position));
        progress.setMax(100);
        progress.setProgress(50);
        label.setBackgroundColor(bg);
        label.setTextColor(textColor);
        card.setCardBackgroundColor(bg);
        // Index 3 of the resolved array colors the divider. Indexes 1 and 4 tint the buttons
        // below.
        divider.setBackgroundColor(attrs[3]);
        // The card foreground is a pressed-state drawable built from the row's resolved primary
        // text color, with R.color.customColorPrimary as the fallback resource.
        Drawable foreground = NeededBeginningsDictionarycom.createPressedStateDrawable(NeededBeginningsDictionarycom.resolveColors(this.context, new int[]{android.R.attr.textColorPrimary}, new int[]{R.color.customColorPrimary}, position)[0]);
        card.setForeground(foreground);
        // The two side buttons share the index 1 tint and take white text. The center button uses
        // the index 4 tint and black text.
        ViewCompat.setBackgroundTintList(leftButton, ColorStateList.valueOf(attrs[1]));
        ViewCompat.setBackgroundTintList(centerButton, ColorStateList.valueOf(attrs[4]));
        ViewCompat.setBackgroundTintList(rightButton, ColorStateList.valueOf(attrs[1]));
        leftButton.setTextColor(bg);
        centerButton.setTextColor(textColor);
        rightButton.setTextColor(bg);
        card.setTag(Integer.valueOf(position));
        label.setText(this.labels[position]);
        // The adapter itself is the click listener for every card.
        card.setOnClickListener(this);
        card.setTag(Integer.valueOf(position));
        return card;
    }

    /**
     * Views without an Integer tag are ignored. The card's context is cast to
     * HavingAdvertisingPots, so the adapter must be built with such a context or the cast throws
     * ClassCastException. The tagged position and true are passed to rebuildWithListState.
     */
    public void onClick(View v) {
        if (v.getTag() != null && (v.getTag() instanceof Integer)) {
            ((HavingAdvertisingPots) v.getContext()).rebuildWithListState(((Integer) v.getTag()).intValue(), true);
        }
    }
}

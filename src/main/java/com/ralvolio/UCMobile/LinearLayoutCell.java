/*
 * Builds list cells: a horizontal row with an optional icon and a text view that fills the rest. A
 * static factory also makes gray italic header cells. The constructors chain down to the
 * (activity, boolean) one, which sets up the layout and views; the others then set the title, the
 * tag (an object through setTag, or an int in tagInt) and the image.
 */
package com.ralvolio.UCMobile;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

class LinearLayoutCell extends LinearLayout {
    public ImageViewExt imageview = null;
    public TextViewExt textview = null;
    public int tagInt;

    public LinearLayoutCell(ActivityMain activity) {
        super(activity);
    }

    /**
     * The flag decides only whether the image view is added; addTextView always adds the text
     * view. Constructors that then use imageview depend on the chain passing true.
     */
    public LinearLayoutCell(ActivityMain activity, boolean hasTextView) {
        super(activity);

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // This goes through the override below, but both child views are still null here, so only
        // the row's own minimum height is set.
        setMinimumHeight(55);

        if (hasTextView) {
            addView(imageview = new ImageViewExt(activity));
            imageview.setPadding(0, 0, 10, 0);
        }
        addTextView();
    }

    public static LinearLayoutCell createHeaderCell(final ActivityMain activity, String name) { return createHeaderCell(activity, name, true); }
    /**
     * Uses the plain constructor, so imageview stays null. Builds a vertical cell with an optional
     * one-pixel gray line across the top, above a centered gray italic label.
     */
    public static LinearLayoutCell createHeaderCell(final ActivityMain activity, String name, final boolean withTopLine) {
        LinearLayoutCell cell = new LinearLayoutCell(activity); cell.setOrientation(LinearLayout.VERTICAL);
        // textview does not exist yet, so only the cell's own minimum of 27 is applied.
        cell.setMinimumHeight(27);
        if (withTopLine) {
            View v = new View(activity); cell.addView(v);
            v.setBackgroundColor(Color.GRAY);
            v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        cell.addTextView();
        cell.textview.setText(name);
        cell.textview.setGravity(Gravity.CENTER);
        cell.textview.setTextColor(Color.GRAY);
        cell.textview.setTypeface(cell.textview.getTypeface(), Typeface.ITALIC);
        cell.setPadding(10, 4, 10, 0);

        return cell;
    }

    @Override
    public void setMinimumHeight(final int h) { super.setMinimumHeight(h); if(textview != null) textview.setMinimumHeight(55); if(imageview!= null) imageview.setMinimumHeight(27); }

    public LinearLayoutCell(ActivityMain activity, final String title0, final Object tag0) {
        this(activity, true);
        if (title0 != null) textview.setText(title0);
        if (tag0 != null) setTag(tag0);
    }

    public LinearLayoutCell(ActivityMain activity, int imageId0, int textId0, final Object tag0) {
        this(activity, imageId0, activity.rt.rc.str(textId0), tag0);
    }

    public LinearLayoutCell(ActivityMain activity, int res_uniqueid0, final String title0, final Object tag0) {
        this(activity, title0, tag0);
        // A resource id of 0 means no image is set.
        if ((res_uniqueid0 != 0))
            imageview.setImageResource(res_uniqueid0);
    }

    public LinearLayoutCell(ActivityMain activity, final Drawable image, final String title0, int tag0) {
        this(activity, title0, null);
        if (image != null)
            imageview.setImageDrawable(image);
        // An int tag goes into tagInt. The view tag stays unset because null was passed down.
        tagInt = tag0;
    }

    public LinearLayoutCell(ActivityMain activity, int image, final String title0, int tag0) {
        // A call with an int image id and an int tag resolves to this constructor, not the
        // Object-tag one, because it needs no boxing.
        this(activity, Rt.image(activity, image), title0, tag0);
    }

    public LinearLayoutCell(ActivityMain activity, final Drawable image, final String title0, final Object tag0) {
        this(activity, title0, tag0);
        if (image != null)
            imageview.setImageDrawable(image);
    }

    /**
     * Calling this again does nothing once the text view exists. MATCH_PARENT lets the text fill
     * the space left after the icon.
     */
    public void addTextView() {
        if (textview == null) {
            addView(textview = new TextViewExt(getContext()));
            textview.setPadding(10, 0, 0, 0);
            textview.setGravity(Gravity.CENTER_VERTICAL);
            textview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }
}

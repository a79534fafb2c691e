/*
 * Screen that lists entries as buttons, followed by a Cancel button. Tapping an entry pops this
 * screen from rt's UI stack and then passes the entry to callbackIf. Cancel only pops the screen.
 * Entries come in as an array, which translate copies into a Vector, or as a Vector. createView
 * builds Ui from the items field.
 */
package com.ralvolio.UCMobile;

import android.view.View;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;

import java.util.Vector;

class ItemSelectionView extends UCScreen {
    /**
     * Copies the array into a Vector of the same capacity, in the same order. A null array throws
     * when its length is read.
     */
    static Vector<ItemSelectionEntity> translate(ItemSelectionEntity[] sourceItems) {
        final Vector<ItemSelectionEntity> v = new java.util.Vector<ItemSelectionEntity>(sourceItems.length);
        for(int i=0; i<sourceItems.length; i++) v.add(sourceItems[i]);
        return v;
    }

    class Ui extends ScrScrollView {
        final View.OnClickListener listenerOnClick;

        public Ui(ActivityMain activity) {
            super(activity, true);
            layout.setPadding(activity.screenWidth / 20, layout.getPaddingTop(), activity.screenWidth / 20, layout.getPaddingBottom());

            // One listener serves every button, and the view tag tells them apart. The screen is
            // popped before the callback runs, so the callback always runs with this screen
            // already removed.
            listenerOnClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemSelectionEntity it = (ItemSelectionEntity) v.getTag();
                    ItemSelectionView.this.rt.uiStackPop(ItemSelectionView.this);
                    if (it != null) callbackIf.itemSelection(ItemSelectionView.this, it);
                }
            };

            for (int i = 0; i < items.size(); i++) {
                final ItemSelectionEntity ent = items.get(i);
                ButtonExt b = new ButtonExt(activity);
                // Spaces pad the title, and the icon, if there is one, is drawn to the left of the
                // text.
                b.setText(' ' + ent.title + ' ');
                if (ent.image != null) b.setCompoundDrawablesWithIntrinsicBounds(ent.image, null, null, null);
                b.setTag(ent);
                b.setOnClickListener(listenerOnClick);
                layout.addView(b);
            }
            // Empty text view with a minimum height of 20, used as a gap between the entries and
            // Cancel.
            TextView t = new TextView(activity); layout.addView(t);
            t.setMinHeight(20);

            // Cancel button: has no tag, so it only closes the screen
            ButtonExt bCancel = new ButtonExt(activity);
            bCancel.setText(" " + ItemSelectionView.this.rt.rc.str(R.string.IDS_MNU_CANCEL) + " ");
            bCancel.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.navigate_cross_red_50), null, null, null);
            bCancel.setOnClickListener(listenerOnClick);
            layout.addView(bCancel);
        }
    }

    @Override
    protected IView createView(ActivityMain activity) {
        return new Ui(activity);
    }

    public ItemSelectionView(Rt rt0, final ItemSelectionEntity[] sourceItems, final IItemSelection callbackIf0, String title0) {
        this(rt0, translate(sourceItems), callbackIf0, title0);
    }
    public ItemSelectionView(Rt rt0, final Vector<ItemSelectionEntity> sourceItems, final IItemSelection callbackIf0, String title0) {
        super(rt0);
        // The Vector is kept by reference, not copied.
        items      = sourceItems;
        callbackIf = callbackIf0;
        title      = title0;
    }

    final Vector<ItemSelectionEntity> items;
    final IItemSelection callbackIf;
    final String title;

    @Override public String title()      { return title; }
}

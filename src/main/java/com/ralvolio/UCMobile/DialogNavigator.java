/*
 * Shows a page picker for moving between pages 1 and pageMax, and sends the chosen page back
 * through IPageNavigation. The green quick buttons report a page right away, worked out from the
 * page that was current when the dialog opened. The yellow full buttons only move the working page
 * pageWork, which the edit field shows, and nothing is reported until Go runs checkAndGo. Every
 * change to pageWork goes through setUi, which clamps the value, rewrites the text and enables or
 * disables the full buttons. Each report closes the dialog. The two fast buttons are created only
 * for more than FAST_NAV_DELTA pages, so they may be null.
 */
package com.ralvolio.UCMobile;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;

class DialogNavigator extends Dialog {
    ActivityMain activity;
    LinearLayout layout;
    IPageNavigation caller;
    UcImageButton buttonNavQuickFirst, buttonNavQuickPrev, buttonNavQuickNext, buttonNavQuickLast;
    UcImageButton buttonNavFirst, buttonNavPrevFast, buttonNavPrev;
    UcEditText editPageNo;
    TextView textPages;
    UcImageButton buttonNavGo;
    UcImageButton buttonNavNext, buttonNavNextFast, buttonNavLast;
    /**
     * Step size of the double-arrow buttons, and also their threshold: those buttons are created
     * only when pageMax is above 5, so a dialog for exactly 5 pages has none.
     */
    public static final int FAST_NAV_DELTA = 5;
    int pageMax;
    int pageCurrent;
    /**
     * pageWork is the page the full-navigation controls point at. It starts at pageCurrent and is
     * clamped to 1..pageMax each time setUi runs, while pageCurrent stays fixed at the page the
     * dialog opened on.
     */
    int pageWork;

    int getPageCurrent() { return pageCurrent; }
    int getPageMax() { return pageMax; }

    void report() {
        report(pageWork);
    }

    /**
     * Passes d to the caller, then cancels the dialog, so every report also closes it. Nothing is
     * clamped here; the value is clamped before this is called.
     */
    void report(int d) {
        caller.pageNavigationSelected(d);
        this.cancel();
    }

    /**
     * If the edit text still matches the text already shown for pageWork, pageWork is reported as
     * it is. Otherwise the text is parsed. Text that is not a number, such as "abc", puts the
     * shown number back and returns without reporting, so the dialog stays open. A number out of
     * range is clamped: with pageMax 12, typing 40 reports 12 and typing -3 reports 1.
     */
    void checkAndGo() {
        String workstr = editPageNo.getText().toString().trim();
        if ((workstr.compareTo(genPageNoText()) != 0)) {
            workstr = workstr.trim();
            try {
                pageWork = Integer.parseInt(workstr);
            } catch (Exception ignored) {
                editPageNo.setText(genPageNoText());
                return;
            }
            // The result of the range check is ignored, so an out-of-range entry is corrected
            // instead of being refused.
            checkPageNo();
        }
        report();
    }

    /**
     * The sum may go out of range, and setUi clamps it: from page 3, a step of -5 gives -2, which
     * becomes 1.
     */
    void navigateRelative(int d) {
        pageWork += d;
        setUi();
    }

    void navigateAbsolute(final int d) {
        pageWork = d;
        setUi();
    }

    /**
     * Clamping runs first so that the text and the button states match the range. Backward buttons
     * are enabled only above page 1 and forward buttons only below pageMax. The fast buttons are
     * null-checked because they may not exist.
     */
    void setUi() {
        checkPageNo();
        editPageNo.setText(genPageNoText());
        buttonNavFirst.setEnabled(pageWork > 1);
        if (buttonNavPrevFast != null)
            buttonNavPrevFast.setEnabled(pageWork > 1);
        buttonNavPrev.setEnabled(pageWork > 1);
        buttonNavNext.setEnabled(pageWork < pageMax);
        if (buttonNavNextFast != null)
            buttonNavNextFast.setEnabled(pageWork < pageMax);
        buttonNavLast.setEnabled(pageWork < pageMax);
    }

    /**
     * Any value below 2, including 0 or a negative number, is shown as "1". checkAndGo compares
     * the edit text with this string to tell whether the user changed it.
     */
    String genPageNoText() {
        return (pageWork < 2) ? "1" : Integer.toString(pageWork);
    }

    // Clamps pageWork to 1..pageMax; returns true if it was already in range.
    boolean checkPageNo() {
        // When pageMax is below 1, the second test runs last and wins: with pageMax 0 and pageWork
        // 5, pageWork becomes 0 and then 1.
        int pageWorkOld = pageWork;
        if (pageWork > pageMax) pageWork = pageMax;
        if (pageWork < 1) pageWork = 1;
        return (pageWorkOld == pageWork);
    }

    /**
     * Builds the rows from top to bottom: a label and the quick row, a label and
     * first/fast-back/back, then a row with the page label, the edit field, " / max" and Go, then
     * next/fast-next/last. Horizontal padding is 1/20 of the screen width and the minimum width is
     * 4/5 of it.
     */
    public DialogNavigator(ActivityMain activity0, String header, int pageCurrent0, int pageMax0, IPageNavigation caller0) {
        super(activity0);

        activity = activity0;
        caller = caller0;
        pageMax = pageMax0;
        pageCurrent = pageCurrent0;
        pageWork = pageCurrent0;
        int m;

        setTitle(header);
        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(activity.screenWidth / 20, 8, activity.screenWidth / 20, 8);
        layout.setMinimumWidth(activity.screenWidth * 4 / 5);

        {TextView t; LinearLayout ll;
            t = new TextView(activity); layout.addView(t);
            t.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            t.setMinHeight(20);
            t.setText(activity.rt.rc.str(R.string.ANDROID_STR_NAV_QUICK));

            ll = new LinearLayout(activity); layout.addView(ll);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setGravity(Gravity.CENTER_HORIZONTAL);
            buttonNavQuickFirst = new UcImageButton(activity); ll.addView(buttonNavQuickFirst);
            buttonNavQuickFirst.setImageResource(R.drawable.navigate_beginning_green);
            buttonNavQuickFirst.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) { report(1);}});
            // Quick buttons are enabled from the opening page only. setUi never touches them,
            // because they depend on pageCurrent, not pageWork.
            buttonNavQuickFirst.setEnabled(pageCurrent0 > 1);
            buttonNavQuickPrev = new UcImageButton(activity); ll.addView(buttonNavQuickPrev);
            buttonNavQuickPrev.setImageResource(R.drawable.navigate_left_green);
            // Steps back from the opening page but never below 1: on page 1 this reports 1.
            buttonNavQuickPrev.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) { report((getPageCurrent() > 1) ? getPageCurrent() - 1 : 1);}});
            buttonNavQuickPrev.setEnabled(pageCurrent0 > 1);
            buttonNavQuickNext = new UcImageButton(activity); ll.addView(buttonNavQuickNext);
            buttonNavQuickNext.setImageResource(R.drawable.navigate_right_green);
            // Steps forward from the opening page but never past pageMax: on the last page this
            // reports pageMax.
            buttonNavQuickNext.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) { report((getPageCurrent() < getPageMax()) ? getPageCurrent() + 1 : getPageMax());}});
            buttonNavQuickNext.setEnabled(pageCurrent0 < pageMax0);
            buttonNavQuickLast = new UcImageButton(activity); ll.addView(buttonNavQuickLast);
            buttonNavQuickLast.setImageResource(R.drawable.navigate_end_green);
            buttonNavQuickLast.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) { report(getPageMax());}});
            buttonNavQuickLast.setEnabled(pageCurrent0 < pageMax0);

            t = new TextView(activity); layout.addView(t);
            t.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            t.setMinHeight(20);
            t.setText(activity.rt.rc.str(R.string.ANDROID_STR_NAV_FULL));

            ll = new LinearLayout(activity); layout.addView(ll);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setGravity(Gravity.CENTER_HORIZONTAL);
            buttonNavFirst = new UcImageButton(activity); ll.addView(buttonNavFirst);
            buttonNavFirst.setImageResource(R.drawable.navigate_beginning_yellow);
            buttonNavFirst.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { navigateAbsolute(1); } });
            // The fast-back button exists only when the document has more than FAST_NAV_DELTA
            // pages.
            if (pageMax0 > FAST_NAV_DELTA) {
                buttonNavPrevFast = new UcImageButton(activity); ll.addView(buttonNavPrevFast);
                buttonNavPrevFast.setImageResource(R.drawable.navigate_left2_yellow);
                buttonNavPrevFast.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { navigateRelative(-FAST_NAV_DELTA); } });
            }
            buttonNavPrev = new UcImageButton(activity); ll.addView(buttonNavPrev);
            buttonNavPrev.setImageResource(R.drawable.navigate_left_yellow);
            buttonNavPrev.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { navigateRelative(-1); } });

            ll = new LinearLayout(activity); layout.addView(ll);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setGravity(Gravity.CENTER_HORIZONTAL);

            t = new TextView(activity); ll.addView(t);
            t.setText(activity.rt.rc.str(R.string.IDS_PAGE) + " ");

            editPageNo = new UcEditText(activity); ll.addView(editPageNo);
            editPageNo.setMinimumWidth(30);
            editPageNo.setText(genPageNoText());

            textPages = new TextView(activity); ll.addView(textPages);
            textPages.setGravity(Gravity.CENTER_VERTICAL);
            m = pageMax0;
            // A pageMax of 0 or 1 is shown as " / 1 ".
            textPages.setText((m > 1) ? (" / " + Integer.toString(m) + "  ") : " / 1  ");

            buttonNavGo = new UcImageButton(activity); ll.addView(buttonNavGo);
            buttonNavGo.setImageResource(R.drawable.navigate_check_green);
            buttonNavGo.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { checkAndGo(); } });

            ll = new LinearLayout(activity); layout.addView(ll);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setGravity(Gravity.CENTER_HORIZONTAL);
            buttonNavNext = new UcImageButton(activity); ll.addView(buttonNavNext);
            buttonNavNext.setImageResource(R.drawable.navigate_right_yellow);
            buttonNavNext.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { navigateRelative(1); } });
            if (pageMax0 > FAST_NAV_DELTA) {
                buttonNavNextFast = new UcImageButton(activity); ll.addView(buttonNavNextFast);
                buttonNavNextFast.setImageResource(R.drawable.navigate_right2_yellow);
                buttonNavNextFast.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { navigateRelative(FAST_NAV_DELTA); } });
            }
            buttonNavLast = new UcImageButton(activity); ll.addView(buttonNavLast);
            buttonNavLast.setImageResource(R.drawable.navigate_end_yellow);
            buttonNavLast.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { navigateAbsolute(getPageMax()); } });
        }

        final ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        setContentView(scroll);

        // Must come after every button is created, because setUi uses them. It sets the first
        // clamp and the full-button states, which the code above leaves unset.
        setUi();
    }
}

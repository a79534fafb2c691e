package com.ralvolio.UCMobile;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageScreenShown;

final public class ScrAbout extends UCScreen {
    public ScrAbout(Rt rt) {
        super(rt);
    }

    class Ui extends ScrLinearLayout {
        /**
         * Always true here; it forces a white background and black text so the labels stay
         * readable.
         */
        boolean colorControl = true;

        ImageView iv;

        TextView lbl1;

        TextView lbl3;

        TextView sep;

        ButtonExt btn;

        public Ui(ActivityMain main) {
            super(main);

            if(colorControl)
                this.setBackgroundColor(Color.WHITE);

            setGravity(Gravity.CENTER);

            iv = new ImageView(main);
            iv.setImageResource(R.drawable.uccm_64);

            iv.setFocusable(false);

            this.addView(iv);

            sep = addText(" ", 20);

            lbl1 = addText(ScrAbout.this.rt.appName() + " " + ScrAbout.this.rt.appVersion(), 0);

            String oemName = ScrAbout.this.rt.cfg.getOemName();
            if(null != oemName) {
                String s = "2020 \u00A9 " + oemName;
                lbl3 = addText(s, 0);
            }

            addText(" ", 20);

            btn = new ButtonExt(main);
            // The button takes half the screen width and is wrapped in its own horizontally
            // centred layout so it sits in the middle of the row.
            btn.setWidth(activity.screenWidth / 2);
            btn.setText(ScrAbout.this.rt.rc.str(R.string.IDS_DISMISS));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ScrAbout.this.rt.uiStackPop(ScrAbout.this);
                }
            });

            LinearLayout buttonWrapper = new LinearLayout(main);
            buttonWrapper.setGravity(Gravity.CENTER_HORIZONTAL);
            buttonWrapper.addView(btn);

            this.addView(buttonWrapper);

            try {
                // If sessionId is null, length() throws and the empty catch simply leaves the
                // session line out.
                if(ScrAbout.this.rt.sessionId.length() > 0) {
                    addText(" ", 10);
                    String szSessionId = ScrAbout.this.rt.rc.str(R.string.IDS_SUPPORT_SESSION_ID).trim() + " " + ScrAbout.this.rt.sessionId;
                    addText(szSessionId, 0);
                }
            }
            catch(Exception ex) {
                // do nothing
            }
        }

        @Override
        protected void onLayout(boolean rotationChanged, int l, int t, int r, int b) {
            super.onLayout(rotationChanged, l, t, r, b);
        }

        /**
         * Adds a centred label. A positive hPx fixes its height in pixels, so " " with 20 makes a
         * spacer, while 0 keeps the text's natural height.
         */
        TextView addText(String str, int hPx) {
            TextView tv = new TextView(getContext());
            if(hPx > 0)
                tv.setHeight(hPx);

            if(colorControl)
                tv.setTextColor(Color.BLACK);

            tv.setText(str);
            tv.setGravity(Gravity.CENTER);

            addView(tv);

            return tv;
        }

        @Override
        public void onMessage(Message msg) {
            // Focus is requested only after the screen is shown, so the dismiss button is active
            // for key input.
            if(msg instanceof MessageScreenShown) {
                btn.requestFocus();
            }
        }
    }

    @Override
    protected IView createView(ActivityMain activity) {
        return new Ui(activity);
    }

    @Override
    public String boundButton() {
        return null;
    }
}

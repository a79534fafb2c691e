package com.ralvolio.UCMobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;

/**
 * Opened by the "?" button of a configured status widget: tells how to choose the mailboxes the
 * widget shows (the "show on widget" switch of a contact). Works without the running app, in the
 * language of the saved configuration.
 */
public class ActivityWidgetContactsHelp extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UCMobileRC rc = UCWidgetService.getRc(UCWidgetService.getCfg(this));
		setTitle(rc.str(R.string.IDS_SWITCH_WIDGET));

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(20, 20, 20, 20);

		TextView text = new TextView(this);
		text.setText(rc.str(R.string.IDS_SWITCH_WIDGET_HELP));
		text.setPadding(0, 0, 0, 20);
		layout.addView(text);

		ButtonExt button = new ButtonExt(this);
		button.setText(rc.str(R.string.IDS_OK));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		layout.addView(button);

		setContentView(layout);
	}
}

/*
 * Lets the user pick the app language from a column of eleven buttons, one per language index.
 * Each shows that language's native name and an image chosen by rt.langGetResId. A click sets the
 * language by index and starts the screen stack again from ScrStart.
 */
package com.ralvolio.UCMobile;

import android.view.View;

import com.jaltatia.ilinkpro.R;

class ScrLanguage extends UCScreen {

	public ScrLanguage(Rt rt) {
		super(rt);
	}

	class Ui extends ScrScrollView {

		public Ui(ActivityMain act) {
			super(act, true);
			int langCount = 11; // 0..10
			UCMobileRC rc = ScrLanguage.this.rt.rc;
			for (int ii=0;ii<langCount; ++ii) {
				createButton(ii);
			}
		}

		View.OnClickListener onClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Integer id = (Integer) v.getTag();
				ScrLanguage.this.rt.setLang(id);
				ScrLanguage.this.rt.uiStackInitPush(new ScrStart(ScrLanguage.this.rt));
			}
		};

		void createButton(int resId) {
			ButtonExt button = new ButtonExt(getContext());
			// The index is stored as the tag so the one shared listener can tell which language
			// was clicked.
			Integer id = new Integer(resId);
			button.setTag(id);
			UCMobileRC rc = ScrLanguage.this.rt.rc;
			// The native name is read for this language index, not the current one, so each button
			// shows its own language's name.
			button.setText(" "+UCMobileRC.str(R.string.IDS_LANGNAME_NATIVE, resId)+" ");
			button.setCompoundDrawablesWithIntrinsicBounds(Rt.image(activity,  ScrLanguage.this.rt.langGetResId(resId)),null,null,null);
			button.setOnClickListener(onClick);
			layout.addView(button);
		}
	}

	@Override
	protected UCScreen.IView createView(ActivityMain activity) {
		return new Ui(activity);
	}

	@Override
	public String boundButton() {
		return null;
	}
}

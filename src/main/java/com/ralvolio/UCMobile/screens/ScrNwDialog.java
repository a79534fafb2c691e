/*
 * Builds a dialog-style screen around a caller-supplied content view; the title, focus view,
 * keyboard view and dismiss listener are stored in fields that the inner Ui reads later.
 * createButtons assembles a ready screen with a centred message and one button per Task inside a
 * scroll view, and each button runs its task and then dismisses the screen. dismiss pops the
 * screen off the runtime's UI stack and then calls the listener. The Ui places contentView into a
 * new host on each asView call and, on hide and show messages, clears focus and hides or starts
 * the keyboard on the UI thread.
 */
package com.ralvolio.UCMobile.screens;

import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageScreenHidden;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.ui.UiRef;

/**
 * Support for dialogs.
 */
public class ScrNwDialog extends ScrNw
{
	private String title = "";

	/**
	 * Called with a null DialogInterface, so listeners must not rely on the argument.
	 */
	protected DialogInterface.OnDismissListener dismissListener = null;
	/**
	 * Must be set before asView runs, because asView reads its parent without checking for null.
	 */
	private View contentView = null;
	private View viewFocus = null;
	private View viewKeyboard = null;

	public ScrNwDialog(Rt rt)
	{
		super(rt);
	}

	// create simple dialog
	public static ScrNwDialog createButtons(Rt rt, ActivityMain activity, String title, String message, Task... tasks)
	{
		// create
		//
		final ScrNwDialog screen = new ScrNwDialog(rt);
		screen.setTitle(title);

		// create content view
		//
		final LinearLayout linearLayout = new LinearLayout(activity);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		// 20 dp converted to pixels (40 px at density 2), used for the padding and for the spacers
		// between buttons.
		final int d = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, activity.getResources().getDisplayMetrics());
		linearLayout.setPadding(d, d, d, d);

		// create text
		final TextView tv = new TextView(activity);
		tv.setPadding(0, d, 0, d);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setText(message);
		linearLayout.addView(tv);

		// create tasks
		//

		for(int i = 0; i < tasks.length; i++)
		{
			// Spacers go only between buttons, so n tasks produce n-1 spacers.
			if(i > 0)
			{
				final View spacer = new View(activity);
				spacer.setMinimumHeight(d);
				linearLayout.addView(spacer);
			}

			final Task t = tasks[i];

			Button button = new Button(activity);
			button.setText(t.title);
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The task runs before the dialog is popped.
					t.run();
					screen.dismiss();
				}
			});

			linearLayout.addView(button);
		}

		// The scroll view keeps a long message or many buttons reachable.
		final ScrollView scrollView = new ScrollView(activity);

		scrollView.addView(linearLayout);

		screen.setContentView(scrollView);

		return screen;
	}


	public Button createCancelButton(ActivityMain activity)
	{
		final Button b = new Button(activity);
		b.setText(rt.rc.str(R.string.IDS_MNU_CANCEL));
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dismiss();
			}
		});

		return b;
	}

	public void dismiss()
	{
		rt.uiStackPop(this);
		if(dismissListener != null)
		{
			dismissListener.onDismiss(null);
		}
	}



	public static class Task implements Runnable
	{
		public final String title;

		public Task(final String title)
		{
			this.title = title;
		}

		/**
		 * Does nothing by default; callers override it to give a button its action.
		 */
		@Override
		public void run()
		{

		}
	}

	public void setContentView(View view)
	{
		this.contentView = view;
	}

	public void setTitle(final String title)
	{
		this.title = title;
	}

	public void setFocus(final View viewFocus)
	{
		this.viewFocus = viewFocus;
	}

	public void attachKeyboard(final View view)
	{
		this.viewKeyboard = view;
	}

	public void setOnDismissListener(final DialogInterface.OnDismissListener listener)
	{
		this.dismissListener = listener;
	}

	@Override
	public String title()
	{
		return title;
	}


	// create UI
	@Override
	protected IView createView(ActivityMain activity)
	{
		return new Ui(activity);
	}

	private final class Ui extends UCScreen.Ui
	{
		private RelativeLayout view = null;

		public Ui(ActivityMain activity)
		{
			super(activity);
		}

		@Override
		public View asView()
		{
			if(view == null)
			{
				view = new RelativeLayout(activity);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				view.setLayoutParams(params);
			}

			// Clears whatever an earlier asView call added to the host.
			view.removeAllViews();

			// A view can have only one parent, so the content is detached from any earlier host
			// before it is added again.
			ViewGroup parent = (ViewGroup)contentView.getParent();
			if(parent != null)
			{
				parent.removeView(contentView);
			}

			view.addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return view;
		}


		@Override
		public void onMessage(Message message)
		{
			if(message instanceof MessageScreenHidden)
			{
				if(viewFocus != null || viewKeyboard != null)
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if(viewFocus != null)
							{
								viewFocus.clearFocus();
							}

							if(viewKeyboard != null)
							{
								UiRef.hideKeyboard(viewKeyboard);
							}
						}
					});
				}
			}
			else if(message instanceof MessageScreenShown)
			{
				// On show, only the keyboard view is used, to start editing; viewFocus is used
				// only on hide.
				if(viewFocus != null || viewKeyboard != null)
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if(viewKeyboard != null)
							{
								UiRef.startEdit(viewKeyboard);
							}
						}
					});
				}
			}
		}

		@Override
		public void onReleaseView()
		{
			// Detaches the host from its parent, ignoring any failure, and drops it so the next
			// asView call builds a new one.
			if(view != null)
			{
				try
				{
					ViewParent parent = view.getParent();
					if(parent instanceof ViewManager)
					{
						((ViewManager)parent).removeView(view);
					}
				}
				catch(Exception e)
				{

				}
				view = null;
			}

		}
	}
}

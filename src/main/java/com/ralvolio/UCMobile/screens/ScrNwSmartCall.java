/*
 * Shows one smart call as a screen: an image of the other party, a status line and up to two
 * action buttons whose labels follow the call's status. The Ui builds its views once. It redraws
 * them through setUi whenever a MessageSmartCall for this same call object arrives, with the
 * handling moved onto the UI thread. Button taps go back to Rt to answer or hang up. Once the call
 * reaches an ending state, a shared timer task pops the screen; removing the screen cancels that
 * task and disconnects the call.
 */
package com.ralvolio.UCMobile.screens;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageSmartCall;
import com.ralvolio.UCMobile.pict.UmPictureLoader;
import com.ralvolio.UCMobile.smartcalls.SmartCalls;

import java.util.TimerTask;

public class ScrNwSmartCall extends ScrNw {

	private final SmartCalls.UcSmartCall call;
	/**
	 * Pending auto-close task, shared by three places: setUi creates it at most once, the task
	 * clears it when it runs, and onRemove clears and cancels it.
	 */
	private TimerTask timerTask = null;

	public ScrNwSmartCall(Rt rt, SmartCalls.UcSmartCall call) {
		super(rt);
		this.call = call;
	}

	@Override
	protected UCScreen.IView createView(ActivityMain activity) {
		return new Ui(activity);
	}

	@Override
	public String title() {
		return call.displayName;
	}

	@Override
	protected void onRemove() {
		super.onRemove();
		// The field is cleared before cancel so that a run already under way sees timerTask !=
		// this and returns without popping a screen that is being removed.
		TimerTask tmp = this.timerTask;
		this.timerTask = null;
		if (tmp != null) {
			tmp.cancel();
		}
		call.disconnect();
	}

	protected class Ui extends UCScreen.Ui implements
			View.OnClickListener, UmPictureLoader.IUmPicureConsumer {

		private static final int PIC_SIZE = 128;

		View outer;
		RelativeLayout publisher;
		RelativeLayout subscriber;
		ImageView viewOther;
		RelativeLayout.LayoutParams viewOtherParams;
		TextView textStatus;
		Button button1;
		Button button2;

		protected Ui(ActivityMain activity) {
			super(activity);

			final LayoutInflater inflater = LayoutInflater.from(activity);

			this.viewOther = new ImageView(activity);
			viewOther.setAdjustViewBounds(true);
			// Scales PIC_SIZE by the activity's density: at density 1.5 the cap is (int)(128 *
			// 1.5) = 192 pixels on each side.
			int targetSizePixels = (int) (PIC_SIZE * activity.density());
			viewOther.setMaxHeight(targetSizePixels);
			viewOther.setMaxWidth(targetSizePixels);
			viewOtherParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// -1 is the value of RelativeLayout.TRUE, so the rule centers the image in its parent.
			viewOtherParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			// This Ui is passed as the picture consumer so onPicture can set the picture later; a
			// null result here leaves the generic people icon in place.
			final Bitmap bitmap = rt.getImageSized(
					1, 
					String.valueOf(call.optMailbox.MailboxID), 
					call.optMailbox.toString(), 
					PIC_SIZE, 2, true, this, null, null);
			if (bitmap != null)
				viewOther.setImageBitmap(bitmap);
			else
				viewOther.setImageResource(R.drawable.nw_people32);

			this.outer = inflater.inflate(R.layout.layout_smartcall, null, false);

			this.publisher = (RelativeLayout) outer
					.findViewById(R.id.publisher);
			this.subscriber = (RelativeLayout) outer.findViewById(R.id.subscriber);
			this.textStatus = (TextView) outer.findViewById(R.id.textStatus);
			this.button1 = (Button) outer.findViewById(R.id.button1); 
			this.button2 = (Button) outer.findViewById(R.id.button2);

			button1.setOnClickListener(this);
			button2.setOnClickListener(this);

			addSubscriber(true);
			addPublisher();
			setUi();
		}

		@Override
		public View asView() {
			return outer;
		}

		/**
		 * Maps call.status to texts. An incoming call in Calling shows Answer and Reject, and an
		 * outgoing one shows only Hang up. Connected shows only Hang up and no status. The three
		 * ending states show a status and arm the timer. A null text hides its widget.
		 */
		private void setUi() {
			String status = null;
			String button1text = null;
			String button2text = null;
			boolean timerShow = false;
			switch (call.status) {
			case Calling:
				status = rt.rc.str(R.string.IDS_STA_CALLING);
				if (call.incoming) {
					button1text = rt.rc.str(R.string.IDS_ACT_ANSWER);
					button2text = rt.rc.str(R.string.IDS_ACT_REJECT);
				} else {
					button2text = rt.rc.str(R.string.IDS_ACT_HANGUP);
				}
				break;
			case Connected:
				button2text = rt.rc.str(R.string.IDS_ACT_HANGUP);
				break;
			case Finished:
				status = rt.rc.str(R.string.IDS_STA_FINISHED);
				timerShow = true;
				break;
			case Rejected:
				status = rt.rc.str(R.string.IDS_STA_REJECTED);
				timerShow = true;
				break;
			case NotAnswered:
				status = rt.rc.str(R.string.IDS_STA_NOT_ANSWERED);
				timerShow = true;
				break;
			default:
				break;
			}
			// Buttons use GONE so they take no space when hidden, while the status uses INVISIBLE
			// so the layout keeps its height when there is no text.
			button1.setVisibility(button1text != null ? View.VISIBLE : View.GONE);
			button2.setVisibility(button2text != null ? View.VISIBLE : View.GONE);
			if (button1text != null)
				button1.setText(button1text);
			if (button2text != null)
				button2.setText(button2text);
			if (status != null)
				textStatus.setText(status);
			textStatus.setVisibility(status != null ? View.VISIBLE : View.INVISIBLE);
			// The null check keeps repeated setUi calls in an ending state from scheduling a
			// second task.
			if (timerShow && timerTask == null) {
				timerTask = new TimerTask() {
					@Override
					public void run() {
						// A task that was replaced, or cleared by onRemove, exits here without
						// popping the screen.
						if (timerTask != this)
							return;
						timerTask = null;
						cancel();
						rt.uiStackPop(ScrNwSmartCall.this);
					}
				};
				// Fires 2000 ms after an ending state shows; the task cancels itself on its first
				// real run, so the 2000 ms period does not repeat after that.
				rt.timerShared.schedule(timerTask, 2000, 2000);
			}
		}

		private void addView(final View view, RelativeLayout layout, RelativeLayout.LayoutParams params) {
			if (layout == null)
				return;
			layout.removeAllViews();
			if (view == null) {
				layout.setVisibility(View.GONE);
				return;
			}
			// avoid duplicate parents
			ViewGroup prev = (ViewGroup) view.getParent();
			if (prev != null)
				prev.removeView(view);

			if (params == null)
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT);

			layout.addView(view, params);
			layout.setVisibility(View.VISIBLE);
		}

		private void processMessage(MessageSmartCall msg) {
			switch (msg.message) {
			// Code 3 redraws status and buttons; codes 5 to 8 rebuild or clear the publisher and
			// subscriber containers, and any other code is ignored.
			case 3:
				setUi();
				break;
			case 5:
				addSubscriber(true);
				break;
			case 6:
				addSubscriber(false);
				break;
			case 7:
				addPublisher();
				break;
			case 8:
				publisher.removeAllViews();
				publisher.setVisibility(View.GONE);
				break;
			}
		}

		@Override
		public void onMessage(Message msg) {
			if (msg instanceof MessageSmartCall) {
				final MessageSmartCall msgSmartCall = (MessageSmartCall) msg;
				// Identity check: messages for any other call object are dropped.
				if (msgSmartCall.call == call) {
					// processMessage changes views, so it is posted to the UI thread rather than
					// run on the thread that delivered the message.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							processMessage(msgSmartCall);
						}
					});
				}
			}
		}

		private void addSubscriber(boolean own) {
		}

		private void addPublisher() {
		}

		@Override
		public void onReleaseView() {
			publisher.removeAllViews();
			subscriber.removeAllViews();
		}

		@Override
		public void onClick(View v) {
			// button1 is visible only for an incoming call still in Calling. button2 stands for
			// Reject or Hang up, and both go to hangupSmartCall.
			if (v == button1) {
				rt.answerSmartCall(call);
			} else if (v == button2) {
				rt.hangupSmartCall(call);
			}
		}

		@Override
		public void onPicture(UmPictureLoader loader, int requestId,
				String fileId, Bitmap bitmap, Object cookie, Object postParam) {
			// Replaces the placeholder once the loader delivers the picture requested in the
			// constructor.
			viewOther.setImageBitmap(bitmap);
		}
	}
}

/*
 * Shows the GPS logger's lines in a ListView that also acts as its own list adapter, with the
 * newest line at the top. While the screen is shown, a repeating task on the shared timer posts a
 * refresh to the UI handler every second. Each refresh acts only if the configuration's
 * auto-refresh flag is set. A refresh re-reads the log only when the logger's state stamp has
 * changed. The option menu offers a manual refresh and toggles the saved auto-refresh flag.
 */
package com.ralvolio.UCMobile;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.messages.MessageUiStackPop;

import java.util.ArrayList;
import java.util.TimerTask;

public class ScrLocationServicesLog extends UCScreen {

	class Ui extends ListView implements IView, ListAdapter {
		private final static String strIdentity = "UC.LocSvcLog";
		private ActivityMain activity;
		/**
		 * Created when the view is constructed, so the posted refreshes run on that thread rather
		 * than on the timer thread.
		 */
		private final Handler handler = new Handler();
		private final Runnable runnableUpdate;
		private long lastLogs = -1;
		private ArrayList<String> logs = null;
		protected boolean needAutoremove = false;
		private TimerTask timerTask = null;

		public Ui(ActivityMain activity) {
			super(activity);
			this.activity = activity;
			setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
			runnableUpdate = new Runnable() {
				@Override
				public void run() {
					try {
						// The flag is checked on every tick, so turning auto-refresh off idles the
						// timer rather than cancelling it.
						if (rt.cfg.gpsLogAutorefresh) refreshLogs();
					} catch (Exception e) {
						// Do not care
					}
				}
			};
		}

		/**
		 * Always cancels any existing task first, so at most one task runs. With spawn false it
		 * only stops refreshing.
		 */
		private void schedule(boolean spawn) {
			// Clean-up before scheduling a new one (or just reset)
			if (timerTask != null) {
				try {
					timerTask.cancel();
				} catch (Exception e) {
				}
				timerTask = null;
			}
			if (spawn) {
				timerTask = new TimerTask() {
					@Override
					public void run() {
						handler.post(runnableUpdate);
					}
				};
				// The first run comes after 1000 ms, then repeats every 1000 ms.
				rt.timerShared.schedule(timerTask,1000,1000);
			}
		}

		public boolean getAutoremove() {
			return needAutoremove;
		};

		public void setAutoremove(boolean remove) {
			needAutoremove = remove;
		};

		private void switchAutorefresh() {
			try {
				rt.cfg.gpsLogAutorefresh = !rt.cfg.gpsLogAutorefresh;
				rt.cfg.save();
			} catch (Exception e) {
			}
		}

		@Override
		public void onMessage(Message message) {
			if (message instanceof MessageUiStackPop) {
				schedule(false);
			} else if (message instanceof MessageScreenShown) {
				Log.i(strIdentity,"Shown");
				schedule(true);
				refreshLogs();
			} else if (message instanceof MessageOptionMenu) {
				MessageOptionMenu msg = (MessageOptionMenu)message;
				// Read once when the menu is built, so the label and icon show the flag's state at
				// that moment.
				final boolean run = rt.cfg.gpsLogAutorefresh;
				msg.menu.add("Refresh").setIcon(R.drawable.refresh).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						refreshLogs();
						return true;
					}
				});
				msg.menu.add(run ? "Stop auto-refresh" : "Auto-refresh").
					setIcon(run ? R.drawable.scroll : R.drawable.scroll_refresh).
					setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						switchAutorefresh();
						return true;
					}
				});
			}
		}

		public void onReleaseView() {
			schedule(false);
		}

		// =========================
		// === Adapter interface ===
		// =========================

		private int getCountLogLines() {
			return logs == null ? 0 : logs.size();
		}

		@Override
		public int getCount() {
			int amount = getCountLogLines();
			// With no lines the list still reports one row, the "No data" row.
			return amount != 0 ? amount : 1/*Means, [no data] item*/;
		}

		/**
		 * Reporting false keeps the list from treating itself as empty while it shows the "No
		 * data" row.
		 */
		public boolean isEmpty() {
			return false;
		}

		public int getItemViewType(int index) {
			return 0;
		}

		public int getViewTypeCount() {
			return 1;
		}

		public Object getItem(int index) {
			return null;
		}

		public long getItemId(int index) {
			return 0;
		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean areAllItemsEnabled() {
			return true;
		}

		public boolean isEnabled(int index) {
			return true;
		}

		/**
		 * Observers are not tracked, so refreshLogs rebinds the adapter to redraw the list.
		 */
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		private void refreshLogs() {
			try {
				final long lastLogStamp = rt.gpsLoggerState();
				// An unchanged stamp skips both the dump and the rebind.
				if (lastLogStamp == lastLogs)
					return;
				lastLogs = lastLogStamp;
				logs = rt.gpsLoggerDump();
				if (logs == null)
					Log.d(strIdentity,"refreshLogs(): No array object (null)");
				else
					Log.d(strIdentity,"refreshLogs(): Items: " + Integer.toString(logs.size()));
			} catch (Exception e) {
				// Disasters are only displayed by log, absent from UI
				Log.e(strIdentity,"refreshLogs() " + e.toString());
			}
			// Refresh anyway
			setAdapter(this);
		}

		public View getView(int index, View reuse, ViewGroup parent) {
			final TextView txt = new TextView(getContext());
			String text;
			try {
				if (index == 0 && getCountLogLines() == 0) {
					text = "No data";
					txt.setText(text);
					txt.setGravity(Gravity.CENTER);	// Placed in the middle
					txt.setMinimumHeight(100);
				} else {
					// Newest entries first
					index = logs.size() - index - 1;
					txt.setText(logs.get(index));
				}
			} catch (Exception e) {
				// Do not care
			}
			return txt;
		}

		// Part of the IView interface
		public View asView() {
			return this;
		}

		public Activity getActivity() {
			return activity;
		}
	}

	public ScrLocationServicesLog(Rt rt) {
		super(rt);
	}

	@Override
	protected IView createView(ActivityMain activity) {
		return new Ui(activity);
	}
}

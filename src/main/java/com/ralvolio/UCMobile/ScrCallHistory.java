/*
 * Shows the call history one page of CHUNK_SIZE calls at a time. The Ui asks for a page through
 * rt.umst.UCListCalls. It then expects the page back through onMessage in a fixed order: one
 * MessageTotal, then a MessageItem per call, then a MessageFinish. loadStage tracks that order
 * (None, Requested, Started, Loaded), and any message out of order drops the sequence back to
 * None. Only in Loaded is the adapter attached, the navigation buttons enabled, and the filter and
 * clear-history menu entries offered. The type filter is a bit mask saved in
 * rt.cfg.callHistoryMask, and dialogs are built through acquireIdd ids that dialogCreatorCreate
 * matches.
 */
package com.ralvolio.UCMobile;

import android.app.Dialog;
import android.database.DataSetObserver;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.briveza.log.UcLog;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageCallHistoryUpdate;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.ucobjects.UCCallHistory;

import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Screen with call history
 */
public class ScrCallHistory extends UCScreen {
	// ====================== INITIALIZATION ======================
	private static final String strIdentity = "UC.ScrCallHistory";

    public ScrCallHistory(Rt _rt) {
        super(_rt);
        // Base title without page numbers; Ui.genPageNoText later replaces it with the same text
        // followed by ": page/total".
        title = rt.rc.str(R.string.IDS_SCR_CALLHISTORY);
    }
    
    @Override
	public String title() {return title;}
	/**
	 * The inner Ui declares no field of this name, so genPageNoText writes this field and title()
	 * returns the page-annotated text.
	 */
	private String title;
	
	@Override
	protected IView createView(ActivityMain activity) {
		// Each new Ui starts a fresh page request from its constructor.
		return new Ui(activity);
	}
	
	// ====================== CONTENT MODEL ======================
	// call history items per page
	public static final int CHUNK_SIZE = 25;

	/** no data / list requested / items being received / all items received */
	enum eLoadStage {None, Requested, Started, Loaded};
	
	// ====================== INTERFACE ======================
	// Screen data messages
	abstract public static class CHMessage extends Message {}

	/**
	 * Carries the number of calls matching the current filter, from which setCallsTotal derives
	 * the page count.
	 */
	public final static class MessageTotal extends CHMessage {
	    private MessageTotal() {};
    	private static final MessageTotal message = new MessageTotal();
		/**
		 * Returns the one static instance after overwriting its total, so the receiver must read
		 * the value before the next get call replaces it.
		 */
		public static final MessageTotal get(long total) {
			MessageTotal result = message;
			result.total = total;
			return result;
		}
		public long total;
    }

    public final static class MessageItem extends CHMessage {
        private MessageItem() {};
	    private static final MessageItem message = new MessageItem();
		/**
		 * Uses the same single shared instance as MessageTotal, so callItem holds only the
		 * argument of the latest get call.
		 */
		public static final MessageItem get(UCCallHistory callItem) {
			MessageItem result = message;
			result.callItem = callItem;
			return result;
		}
		public UCCallHistory callItem;
    }
	
    public final static class MessageFinish extends CHMessage {
    	private MessageFinish() {};
        private static final MessageFinish message = new MessageFinish();
		/**
		 * Marks the end of a page's items and carries no data, so a single shared instance serves
		 * every call.
		 */
		public static final MessageFinish get() {return message;}
    }
	
	// ====================== UI ======================
    class Ui extends ScrLinearLayout implements IPageNavigation, ActivityMain.IDialogCreator, AdapterView.OnItemClickListener {
    	// private data
    	eLoadStage loadStage = eLoadStage.None; /** loadStage to reject duplicate data */
    	/**
    	 * One-based page number; checkPageNo clamps it into 1..pagesTotal before every request and
    	 * every button update.
    	 */
    	int pageNo = 1;
    	/**
    	 * Stays 0 until a MessageTotal is accepted, then is at least 1.
    	 */
    	int pagesTotal = 0;
        /**
         * A nonzero id means a navigator or filter dialog request is pending and blocks a second
         * one; dialogCreatorCreate resets it to 0 when it builds the dialog.
         */
        int iddNavigator = 0;
        int iddFilter = 0;

        /** total items amount */
        long callsTotal;

        /**
         * Same pending-request guard for the clear-history confirmation dialog.
         */
        private int iddConfirmation = 0;

        // UI elements
        private android.view.LayoutInflater factory;
        
        private UcToolBar toolbar;
        private UcListView list;

        // navigation buttons
        private UcImageButton buttonNavigation;
        private UcImageButton buttonRefresh;
        private UcImageButton buttonNavFirst;
        private UcImageButton buttonNavPrev;
        private UcImageButton buttonNavNext;
        private UcImageButton buttonNavLast;

        // UI service
        private ListAdapter adapter;

        // helper method
    	private Method methodAlpha = null;
    	
		// methods
    	public Ui(ActivityMain main) {
			super(main);
		    // looked up by reflection, since older SDKs may lack it
		    try {methodAlpha = View.class.getMethod("setAlpha", new Class[]{float.class});} catch (NoSuchMethodException NSME) {}

	        // Inflater for list rows, used by the adapter's getView.
	        factory = LayoutInflater.from(activity);
	        
	        toolbar = new UcToolBar(activity);
	        addView(toolbar);

	        list = new UcListView(activity);
	        addView(list);
	        // Item taps go to onItemClick, which reads the call record from the row view's tag.
	        list.setOnItemClickListener(this);
	        
	        buttonNavigation = new UcImageButton(activity);
            buttonNavigation.setImageResource(R.drawable.remotecontrol);
            buttonNavigation.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	showNavigator();
                }
            });
            buttonNavigation.setEnabled(false); // will be activated after call history data provided
            
	        buttonRefresh = new UcImageButton(activity);
            buttonRefresh.setImageResource(R.drawable.refresh);
            buttonRefresh.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// Offset 0 reloads the current page with the current filter.
                	navRelative(0);
                }
            });
            
	        buttonNavFirst = new UcImageButton(activity);
            buttonNavFirst.setImageResource(R.drawable.navigate_beginning);
            buttonNavFirst.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// Page 0 is below the range, so checkPageNo in navFinalize raises it to 1.
                	navAbsolute(0);
                }
            });
            buttonNavFirst.setEnabled(false); // will be activated after call history data provided
	  
	        buttonNavPrev = new UcImageButton(activity);
            buttonNavPrev.setImageResource(R.drawable.navigate_left);
            buttonNavPrev.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	navRelative(-1);
                }
            });
            buttonNavPrev.setEnabled(false); // will be activated after call history data provided
  
	        buttonNavNext = new UcImageButton(activity);
            buttonNavNext.setImageResource(R.drawable.navigate_right);
            buttonNavNext.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	navRelative(1);
                }
            });
            buttonNavNext.setEnabled(false); // will be activated after call history data provided
	        
	        buttonNavLast = new UcImageButton(activity);
            buttonNavLast.setImageResource(R.drawable.navigate_end);
            buttonNavLast.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// Adds pagesTotal to the current page and relies on the clamp in checkPageNo.
                	// For example, page 2 of 5 becomes 7, which is clamped to 5.
                	navRelative(pagesTotal);
                }
            });
            buttonNavLast.setEnabled(false); // will be activated after call history data provided

	        // Only the four paging buttons go into the toolbar; setButtons still sets the state of
	        // buttonRefresh and buttonNavigation as well.
	        toolbar.addView(buttonNavFirst);
	        toolbar.addView(buttonNavPrev);
	        toolbar.addView(buttonNavNext);
	        toolbar.addView(buttonNavLast);
	        
	     // Data objects
	        calls = new Vector<UCCallHistory>(CHUNK_SIZE);

	        // call item representational adapter
	        adapter = new ListAdapter() {
				public Object getItem(int position) {return calls.get(position);}
				// CallId serves as the row id, in line with hasStableIds returning true.
				public long getItemId(int position) {return calls.get(position).CallId;}
				public View getView(int position, View convertView, ViewGroup parent) {
		            UCCallHistory call = calls.get(position);
		            // Row text is the call description and date, with the duration in parentheses
		            // only when Duration is positive.
		            String s = call.FriendlyDescription() + ", " + call.getDate();
		            
		            if (call.Duration > 0) s = s + " (" + call.getDuration() + ")";
		            
		            View view;
		            // Reuses the row view the list offers, and inflates the layout only when none
		            // is given.
		            if (convertView == null) {
		            	view = factory.inflate(R.layout.simple_list_item, null, false);
		            } else view = convertView;

                    ((ImageView)view.findViewById(R.id.picture)).setImageResource(Rt.imageIdForCall(call));
		            ((TextView)view.findViewById(R.id.description)).setText(s);
		            // The tag carries the call record to onItemClick.
		            view.setTag(call);

		            return view;
				}
				
				public boolean areAllItemsEnabled() {return true;}
				public boolean isEnabled(int position) {return true;}
				public int getItemViewType(int position) {return 0;}
				public int getViewTypeCount() {return 1;}
				public boolean hasStableIds() {return true;}
				public boolean isEmpty() {return calls.isEmpty();}
				public int getCount() {return calls.size();}
				// Observer registration is ignored, so the list never hears of changes to calls.
				// New data becomes visible only when the adapter is set again, as setCallsFinished
				// does.
				public void registerDataSetObserver(DataSetObserver observer) {}
				public void unregisterDataSetObserver(DataSetObserver observer) {}
			};

			// Starts loading the first page at once; tryRefreshCalls needs calls and the list,
			// both created above.
			tryRefreshCalls();
            setTitle();
            setButtons();
		}

		@Override
		public void onMessage(Message message) {
			super.onMessage(message);
			
			// A call history update reloads the current page through offset 0 and consumes the
			// message.
			if (message instanceof MessageCallHistoryUpdate) {
				navRelative(0);
				return;
            }

			// Page-load messages feed the loadStage sequence here and never reach the list or the
			// menu handling.
			if (message instanceof CHMessage) {
				if (message instanceof MessageItem) {
					setCallsItem(((MessageItem)message).callItem);
				} else if (message instanceof MessageTotal) {
					setCallsTotal(((MessageTotal)message).total);
				} else if (message instanceof MessageFinish) {
					setCallsFinished();
				}
				return;
			}

			// Other messages go to the list first, and any message the list marks as handled stops
			// here.
			list.handleMessage(message);
			if (message.handled) return;

			if (message instanceof MessageOptionMenu) {
                MessageOptionMenu messageOptionMenu = (MessageOptionMenu)message;
                // The working mask is reloaded from configuration each time the menu is built, so
                // toggles made in a filter dialog closed without Accept are dropped.
                callHistoryMaskWork = translateCallHistoryMask();
                // These entries appear only after a page has finished loading; setCallsFinished
                // invalidates the options menu on newer SDKs so they can be added.
                if (loadStage == eLoadStage.Loaded) {
                    // Each check mark shows one bit of the working mask: missed 2, answered 1,
                    // outgoing 4. Selecting an entry toggles its bit and saves it at once.
                    // Clearing every bit saves 0, which translateCallHistoryMask reads as all
                    // three types.
                    messageOptionMenu.menu.add(rt.rc.str(R.string.IDS_MNU_HIST_MISSE)).setCheckable(true).setChecked((callHistoryMaskWork & 2) > 0).setIcon(R.drawable.nw_calls_missed).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                        	switchCallFilterFlag(2);
                            applyFilter();
                            return true;
                        }});
                    messageOptionMenu.menu.add(rt.rc.str(R.string.IDS_MNU_HIST_ANSWE)).setCheckable(true).setChecked((callHistoryMaskWork & 1) > 0).setIcon(R.drawable.nw_calls_incoming).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                        	switchCallFilterFlag(1);
                            applyFilter();
                            return true;
                        }});
                    messageOptionMenu.menu.add(rt.rc.str(R.string.IDS_MNU_HIST_OUTGO)).setCheckable(true).setChecked((callHistoryMaskWork & 4) > 0).setIcon(R.drawable.nw_calls_outgoing).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                        	switchCallFilterFlag(4);
                            applyFilter();
                            return true;
                        }});
                    messageOptionMenu.menu.add(rt.rc.str(R.string.IDS_MNU_CLEARHISTORY)).setIcon(R.drawable.garbage).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            onDeleteReq();
                            return true;
                        }});
                }
                return;
            }
        }
		
		// it's time to delete some calls! ;)
		void onDeleteReq() {
            // Ignores repeated taps while a confirmation dialog id is still pending.
            if (iddConfirmation != 0) return;
            activity.showDialog(iddConfirmation = activity.acquireIdd("ScrCallHistory.onDeleteReq", this));
        }

        // Process filter dialog
        void applyFilter() {
        	// Saves the working mask and restarts at page 1. pagesTotal is reset to 0 so the old
        	// page count plays no part until a new total arrives.
        	rt.cfg.callHistoryMask = callHistoryMaskWork;
        	rt.cfg.save();
            pageNo = 1; pagesTotal = 0;
            tryRefreshCalls();
        }
        
        void showNavigator() {
            // Ignores repeated requests while a navigator dialog id is pending.
            if (iddNavigator != 0) return;
            activity.showDialog(iddNavigator = activity.acquireIdd("ScrCallHistory.showNavigator", this));
        }

        // Process filter dialog
        void showFilter() {
            if (iddFilter != 0) return;
            // A RuntimeException from getting the id or showing the dialog is logged rather than
            // thrown.
            try {
                iddFilter = activity.acquireIdd("ScrCallHistory.showFilter", this);
                activity.showDialog(iddFilter);
            } catch (RuntimeException ex) {
                UcLog.e(ScrCallHistory.strIdentity, "showFilter() ex: " + ex.toString());
            }
            return;
        }
        
		private void setCallsFinished() {
			// A finish is valid only after a total. Otherwise the sequence is dropped by resetting
			// to None, and the page stays unloaded until the next refresh.
			if (loadStage != eLoadStage.Started) {loadStage = eLoadStage.None; return;}
			loadStage = eLoadStage.Loaded;
			rt.showBusy(false, activity);
			
			// Adapter, buttons, title and menu are changed through runOnUiThread, because
			// setButtons must run on the UI thread.
			activity.runOnUiThread(new Runnable() {public void run() {
				list.setAdapter(adapter);
				setButtons(); setTitle();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) activity.invalidateOptionsMenu();
			}});
		}
		
		void setTitle() {
			genPageNoText();
			activity.setTitle(title);
		}

		public void refreshCallsUi() {
	        // Detaching the adapter clears the old page from view while the new one loads;
	        // tryRefreshCalls has just emptied calls.
	        list.setAdapter(null);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) activity.invalidateOptionsMenu();

            setTitle();
            setButtons();  
        }
        
        // set button's enabled state (change alpha for clear view if supported by SDK) 
        void setButton(View bt, boolean enable) {
        	// Disabled buttons are dimmed to alpha 0.2 through the reflected setAlpha. When that
        	// method is absent only the enabled state changes, and any error from the invocation
        	// is ignored.
        	bt.setEnabled(enable);
            try
            { if (methodAlpha != null) methodAlpha.invoke(bt, new Object[]{ new Float(enable ? 1f : 0.2f) }); }
            catch (Exception ex) {}
		}
		
		// activate call items navigation buttons. Must be called in UI thread.
        void setButtons() {
        	// Until a page is fully loaded every navigation button is off, refresh included.
        	if (loadStage != eLoadStage.Loaded) {
        		setButton(buttonRefresh, false);
        		setButton(buttonNavigation, false);
        		setButton(buttonNavFirst, false);
        		setButton(buttonNavPrev, false);
        		setButton(buttonNavNext, false);
        		setButton(buttonNavLast, false);
        		return;
        	}
        	// For example, page 1 of 3 disables first and previous and enables next and last; the
        	// navigator needs more than one page.
        	checkPageNo();

        	setButton(buttonRefresh, true);
        	setButton(buttonNavigation, (pagesTotal > 1));

        	setButton(buttonNavFirst, pageNo > 1);
            setButton(buttonNavPrev, pageNo > 1);
            setButton(buttonNavNext, pageNo < pagesTotal);
            setButton(buttonNavLast, pageNo < pagesTotal);
		}

		/**
		 * Pages below 1 are ignored, and pages above the total are clamped by navFinalize.
		 */
		public void pageNavigationSelected(int actualPage) {if (actualPage < 1) return; navAbsolute(actualPage);}
        
        // call history item type mask. This mask is valid when application runs,
        // but not saved into configuration until user "presses" OK button
        int callHistoryMaskWork;

        // call history items representation elements
        Vector<UCCallHistory> calls;

        // Process filter dialog
        void switchCallFilterFlag(int flagId) {
        	// XOR toggles a single bit: mask 7 with flag 2 gives 5, and toggling again gives 7.
        	callHistoryMaskWork ^= flagId;
        }

        // Process filter dialog
        boolean canApplyHistoryMask() {return (callHistoryMaskWork & 7) > 0;}

        // Process filter dialog
        void setCallFilterImage(ButtonExt btn, int flagId, int resIdChecked, int resIdNormal) {
            // Chooses the checked image when the flag's bit is set in the working mask, and the
            // normal image otherwise.
            boolean f = (flagId & callHistoryMaskWork) > 0;
            btn.setCompoundDrawablesWithIntrinsicBounds(Rt.image(activity, f ? resIdChecked : resIdNormal), null, null, null);
        }

		public Dialog dialogCreatorCreate(int id) {
            if (id == iddFilter) {
                // Clears the pending id so a later request can show this dialog again.
                iddFilter = 0;
                
                // Starts from the saved mask, with 0 read as all three types.
                callHistoryMaskWork = translateCallHistoryMask();
                TextView tv;
                LinearLayout l;
                dlgActive = new Dialog(activity);
                dlgActive.setOnDismissListener(this);
                rt.uiDialogRegister(dlgActive);
                // Kept as a final local so Accept cancels this dialog even if dlgActive is later
                // assigned another dialog.
                final Dialog dlgTmp = dlgActive;
                // Created before the type buttons so their listeners can enable Accept only while
                // at least one type stays selected.
                final ButtonExt btn2 = new ButtonExt(activity);

                dlgActive.setTitle(rt.rc.str(R.string.IDS_MNU_FILTER));
                l = new LinearLayout(activity); l.setOrientation(LinearLayout.VERTICAL);
                // Side padding is a twentieth of the screen width and the minimum width four
                // fifths: a 1000 pixel wide screen gives 50 and 800.
                l.setPadding(activity.screenWidth / 20, 8, activity.screenWidth / 20, 8);
                l.setMinimumWidth(activity.screenWidth * 4 / 5);
                ScrollView sv = new ScrollView(activity); sv.addView(l);
                dlgActive.setContentView(sv);
                
                // call type filter buttons, the image shows whether the type is selected
                ButtonExt btnMissedCalls = new ButtonExt(activity);
                btnMissedCalls.setText(rt.rc.str(R.string.IDS_MNU_HIST_MISSE));
                btnMissedCalls.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	switchCallFilterFlag(2);
                        btn2.setEnabled(canApplyHistoryMask());
                        setCallFilterImage((ButtonExt)v, 2, R.drawable.missed_50, R.drawable.empty_50);
                    }});
                setCallFilterImage(btnMissedCalls, 2, R.drawable.missed_50, R.drawable.empty_50);
                l.addView(btnMissedCalls);
                
                ButtonExt btnAnsweredCalls = new ButtonExt(activity);
                btnAnsweredCalls.setText(rt.rc.str(R.string.IDS_MNU_HIST_ANSWE));
                btnAnsweredCalls.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	switchCallFilterFlag(1);
                        btn2.setEnabled(canApplyHistoryMask());
                        setCallFilterImage((ButtonExt)v, 1, R.drawable.answered_50, R.drawable.empty_50);
                    }});
                setCallFilterImage(btnAnsweredCalls, 1, R.drawable.answered_50, R.drawable.empty_50);
                l.addView(btnAnsweredCalls);
                
                ButtonExt btnOutgoingCalls = new ButtonExt(activity);
                btnOutgoingCalls.setText(rt.rc.str(R.string.IDS_MNU_HIST_OUTGO));
                btnOutgoingCalls.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	switchCallFilterFlag(4);
                        btn2.setEnabled(canApplyHistoryMask());
                        setCallFilterImage((ButtonExt)v, 4, R.drawable.dialed_50, R.drawable.empty_50);
                    }});
                setCallFilterImage(btnOutgoingCalls, 4, R.drawable.dialed_50, R.drawable.empty_50);
                l.addView(btnOutgoingCalls);

                // space
                tv = new TextView(activity); tv.setMinimumHeight(30);
                l.addView(tv);
                
                // Accept starts disabled, so nothing can be applied until a type button has been
                // pressed and has left a nonzero mask.
                btn2.setEnabled(false);
                btn2.setText(rt.rc.str(R.string.IDS_MNU_ACCEPT));
                btn2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	// Saves the mask and reloads from page 1, then closes the dialog.
                    	applyFilter();
                    	dlgTmp.cancel();
                    }});
                l.addView(btn2);

                return dlgActive;
            }
            
            if (id == iddNavigator) {
                iddNavigator = 0;
                // The dialog gets the current page and page count, and this Ui is passed as its
                // IPageNavigation, whose pageNavigationSelected here clamps and loads the chosen
                // page.
                dlgActive = new DialogNavigator(activity,
                        /* String title */rt.rc.str(R.string.IDS_SCR_CALLHISTORY),
                        /* final int actualPage */pageNo,
                        /* int lastPage */pagesTotal,
                        /* final IPageNavigation mather */this);
                dlgActive.setOnDismissListener(this);
                rt.uiDialogRegister(dlgActive);
                return dlgActive;
            }
            
            if (id == iddConfirmation) {
                // Clears the pending id before building, just as the other two branches do.
                iddConfirmation = 0;
                // create dialog and set listener
                dlgActive = new Dialog(activity);
                rt.uiDialogRegister(dlgActive);
                dlgActive.setOnDismissListener(this);
                // init dialog UI
                dlgActive.setTitle(rt.rc.str(R.string.IDS_MNU_CLEARHISTORY));
                LinearLayout l = new LinearLayout(activity); l.setOrientation(LinearLayout.VERTICAL);
                l.setPadding(activity.screenWidth / 20, 8, activity.screenWidth / 20, 8);
                
                ButtonExt btn = new ButtonExt(activity); l.addView(btn);
                btn.setMinimumWidth(activity.screenWidth * 4 / 5);
                btn.setText(rt.rc.str(R.string.IDS_STR_INCOMING));
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The first argument follows the button label, true under incoming; after
                        // the delete request the list reloads from page 1.
                        rt.umst.UCDeleteCall(true, -1);
                        navAbsolute(1);
                        dlgActive.cancel();
                    }});

                btn = new ButtonExt(activity); l.addView(btn);
                btn.setText(rt.rc.str(R.string.IDS_OUTGOING));
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        rt.umst.UCDeleteCall(false, -1);
                        navAbsolute(1);
                        dlgActive.cancel();
                    }});

                btn = new ButtonExt(activity); l.addView(btn);
                btn.setText(rt.rc.str(R.string.ANDROID_STR_SELECT_CALLS_INOUT_BOTH));
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	rt.umst.UCDeleteCall(true, -1);
                        // Both delete requests are sent one after the other before the single
                        // reload.
                        rt.umst.UCDeleteCall(false, -1);
                        navAbsolute(1);
                        dlgActive.cancel();
                    }});

                TextView tv = new TextView(activity); tv.setMinHeight(20);
                l.addView(tv);

                btn = new ButtonExt(activity); l.addView(btn);
                btn.setText(rt.rc.str(R.string.IDS_MNU_CANCEL));
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dlgActive.cancel();
                    }});

                ScrollView sv = new ScrollView(activity); sv.addView(l);
                dlgActive.setContentView(sv);

                return dlgActive;
            }
            
            // Ids that do not belong to this screen yield null.
            return null;
		}
		
		// CONTINUE CALLS MODEL

        // translate screen mask to protocol mask; no type selected means all types
        int translateCallHistoryMask() {
        	// For example, a saved 0 yields 7 (all types) and a saved 2 yields missed calls only;
        	// bits above the low three pass through unchanged.
        	int m = rt.cfg.callHistoryMask;
        	return ((m & 7) != 0) ? m : 7;
        }
        
        // ask via protocol for a new data
        private void tryRefreshCalls() {
            // Entering Requested makes a following MessageTotal the only acceptable message; the
            // list is cleared before any new items arrive.
            loadStage = eLoadStage.Requested;
            calls.clear();
            // The busy indicator stays on until setCallsFinished accepts a finish.
            rt.showBusy(true, null);
            // Requests CHUNK_SIZE items for the one-based pageNo, filtered by the translated mask.
            rt.umst.UCListCalls(CHUNK_SIZE, pageNo, translateCallHistoryMask());
            refreshCallsUi();
        }

        private void setCallsTotal(long total) {
        	// A total is valid only right after a request; any other stage drops the sequence to
        	// None.
        	if (loadStage != eLoadStage.Requested) {loadStage = eLoadStage.None; return;}
        	loadStage = eLoadStage.Started;
        	this.callsTotal = total;
        	// Ceiling division: 51 calls give (51 + 24) / 25 = 3 pages, and 50 calls give 2.
        	pagesTotal = (int)((callsTotal + CHUNK_SIZE - 1) / CHUNK_SIZE);
        	if (pagesTotal == 0) pagesTotal = 1; // empty call history is a single empty page
        }

        private void setCallsItem(UCCallHistory item) {
        	// Items are accepted only between a total and the finish; a stray item drops the whole
        	// sequence to None, and the following finish is then ignored too.
        	if (loadStage != eLoadStage.Started) {loadStage = eLoadStage.None; return;}
        	calls.add(item);
        }
		
        void checkPageNo() {
	        // The upper clamp runs first, so with pagesTotal 0 pageNo becomes 0 and the lower
	        // clamp then restores 1.
	        if (pageNo > pagesTotal) pageNo = pagesTotal;
	        if (pageNo < 1) pageNo = 1;
		}

		void navAbsolute(int actualPage) {
        	pageNo = actualPage;
        	navFinalize();
        }
        
        void navRelative(int offset) {
        	pageNo += offset;
        	navFinalize();
        }
        
        /**
         * Every navigation path clamps and then reloads, so a reload happens even when the page
         * number does not change.
         */
        void navFinalize() {
            checkPageNo();
            tryRefreshCalls();
        }
        
		@Override // OnItemClickListener
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            list.rememberPressed(view);
            // The row tag set in getView holds the call record, and the call screen is pushed on
            // top of this one.
            UCCallHistory callHistory = (UCCallHistory)view.getTag();
            rt.uiStackPush(new ScrCall(rt, callHistory), true);
		}

        // method to generate title text like: "<screen title>: 5/15"
        private void genPageNoText() {
            String s;
            switch (loadStage) {
                case Loaded:
                    break;
                default: s = rt.rc.str(R.string.ANDROID_STR_LOADING);
            }
            // The page text replaces s in every case. pageNo 2 of 5 gives "2/5", and before any
            // total arrives pagesTotal 0 gives "1/1".
            if (pagesTotal < 1 || pageNo < 1) s = "1/1";
            else s = Integer.toString(pageNo) + "/" + Integer.toString(pagesTotal);
            title = rt.rc.str(R.string.IDS_SCR_CALLHISTORY) + ": " + s;
        }
    }

}

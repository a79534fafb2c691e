/*
 * Builds the calls screen: a list that shows search results, then the current calls, then the
 * recent dials, with a string header row above each non-empty section, under a top item that shows
 * the call count or search state and the configured callback number. The static helpers turn a
 * call's state, recording state, fax progress and phones into the texts and drawables used for
 * call rows. The inner Ui is its own ListAdapter. Its run() re-copies calls and recent dials,
 * notifies the list and refreshes the top item, and the constructor, messages and search results
 * all repaint through it. Typing in the search field starts an asynchronous search tagged with a
 * rising number, and only results carrying the latest number are shown. Tapping a row hands the
 * row's tagged object to activateObject, which opens a dialer or a call screen.
 */
package com.ralvolio.UCMobile.screens;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.briveza.log.UcLog;
import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.CallMan;
import com.ralvolio.UCMobile.Cfg;
import com.ralvolio.UCMobile.Dialer;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.ScrAddressBook;
import com.ralvolio.UCMobile.ScrCallHistory;
import com.ralvolio.UCMobile.ScrSettingsDial;
import com.ralvolio.UCMobile.UCMobileRC;
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.base.Convert;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageCallRemoved;
import com.ralvolio.UCMobile.messages.MessageCallUpdate;
import com.ralvolio.UCMobile.messages.MessageDialConfigChanged;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.messages.MessageRecentDialsUpdate;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.messages.MessageUiStackPop;
import com.ralvolio.UCMobile.ucobjects.UCConst;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCLocationPhone;
import com.ralvolio.UCMobile.ucobjects.UCPhoneBase;
import com.ralvolio.UCMobile.ui.UiRef;
import com.ralvolio.UCMobile.ui.UniListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * createView returns a fresh Ui for the activity passed in; title() and boundButton() supply the
 * screen's caption and the string "call".
 */
public class ScrNwCalls extends ScrNw {

	public ScrNwCalls(Rt rt) {
		super(rt);
	}
	
	@Override
	protected UCScreen.IView createView(ActivityMain activity) {
		return new Ui(activity);
	}

	@Override
	public String title() {
		return rt.rc.str(R.string.STR_CALLS);
	}

	/**
	 * Joins name and extension, e.g. name "Reception" with extension "200" gives "Reception, 200".
	 * With no name only the extension is returned, which may itself be empty. A null call yields
	 * "?".
	 */
	public static String getCallDescription(CallMan.Call call) {
		if (call == null)
			return "?";

		if (call.remoteName.length() > 0) {
			if (call.remotePhone.ext.length() > 0)
				return call.remoteName + ", " + call.remotePhone.ext;
			else
				return call.remoteName;
		} else
			return call.remotePhone.ext;
	}

	/**
	 * Adds the recording status after a comma only when the recording state is non-zero, so an
	 * idle recorder leaves just the call status text.
	 */
	public static String getCallComplexStatus(UCMobileRC rc, CallMan.Call call) {
		if (call == null)
			return "?";
		
		if (call.recordStateGet() == 0)
			return getCallStatusText(rc, call);
		else
			return getCallStatusText(rc, call) + ", " + getCallRecordStatus(rc, call);
	}

	/**
	 * States 0, 1 and 2 each map to their own string; any other value falls through to the
	 * unknown-state string.
	 */
	public static String getCallRecordStatus(UCMobileRC rc, CallMan.Call call) {
		if (call == null)
			return "?";
		
		switch (call.recordStateGet()) {
		case 1:
			return rc.str(R.string.IDS_CALLMAN_RECSTATE_RECORDING);
		case 2:
			return rc.str(R.string.IDS_CALLMAN_RECSTATE_PAUSED);
		case 0:
			return rc.str(R.string.IDS_CALLMAN_RECSTATE_IDLE);
		default:
			break;
		}
		
		return rc.str(R.string.IDS_CALLMAN_RECSTATE_UNKNOWN);
	}

	/**
	 * Builds on the base status and appends " @ " plus an extension, e.g. state 3 with local
	 * extension "101" gives the connected text followed by " @ 101". Nothing is appended when the
	 * chosen extension is null or empty.
	 */
	public static String getCallStatusText(UCMobileRC rc, CallMan.Call call) {
		String callStatus = getCallStatusTextBase(rc, call);

		if (call != null) {
			String phoneExt = null;
			// State 1 prefers the ringing phone's extension and falls back to the local phone. The
			// listed states get no extension, and every other state uses the local phone.
			switch (call.callStateGet()) {
			case 1:
				if (call.ringingPhone != null)
					phoneExt = call.ringingPhone.ext;
				if (phoneExt == null || phoneExt.length() == 0)
					if (call.localPhone != null)
						phoneExt = call.localPhone.ext;
				break;
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 113:
			case 115:
			case 116:
				break;
			default:
				if (call.localPhone != null)
					phoneExt = call.localPhone.ext;
				break;
			}
			if (phoneExt != null && phoneExt.length() > 0)
				callStatus += " @ " + phoneExt;
		}

		return callStatus;
	}

	/**
	 * Maps the call state to a string resource. States without a case, including 0, return the
	 * unknown-state string.
	 */
	public static String getCallStatusTextBase(UCMobileRC rc,
			CallMan.Call call) {
		if (call == null)		
			return "?";

		switch (call.callStateGet()) {
		case 1: 
			return rc.str(R.string.IDS_CALLMAN_STATE_CALLING);

		case 2: 
			return rc.str(R.string.IDS_CALLMAN_STATE_DIALING);

		case 3: 
			return rc.str(R.string.IDS_CALLMAN_STATE_CONNECTED);

		case 4: 
			return rc.str(R.string.IDS_CALLMAN_STATE_ONHOLD);

		case 5: 
			return rc.str(R.string.IDS_CALLMAN_STATE_PLAYINGPROMPT);

		case 6: 
			// For state 6 the "%i" placeholder is replaced with the page count once at least one
			// page exists, e.g. faxPage 3 puts "3" in the text. At 0 the generic receiving text is
			// used.
			if (call.faxPage > 0)
				return rc.str(R.string.A_STA_RECEIVING_FAX_PAGE).replace("%i", Integer.toString(call.faxPage));
			return rc.str(R.string.A_STA_RECEIVING_FAX);

		case 7: 
			return rc.str(R.string.IDS_CALLMAN_STATE_LEAVINGMESSAGE);

		case 8: 
			// State 8 reads faxResult: -1 selects failure, 1 selects success (with the page count
			// when faxPage > 0), and any other value gives the plain finished text.
			switch (call.faxResult) {
			case -1:
				return rc.str(R.string.A_STA_FINISHED_FAX_FAILURE);

			case 1:
				if (call.faxPage > 0)
					return rc.str(R.string.A_STA_FINISHED_FAX_SUCCESS_PAGES).replace("%i", Integer.toString(call.faxPage));
				return rc.str(R.string.A_STA_FINISHED_FAX_SUCCESS);

			default:
				return rc.str(R.string.IDS_CALLMAN_STATE_FINISHED);
			}

		case 115: 
			return rc.str(R.string.IDS_CALLMAN_STATE_MISSED);

		case 116: 
			return rc.str(R.string.IDS_CALLMAN_STATE_DIALED);

		case 113: 
			return rc.str(R.string.IDS_CALLMAN_STATE_ANSWERED);
		}

		return rc.str(R.string.IDS_CALLMAN_STATE_UNKNOWN);
	}

	/**
	 * Picks the list icon by call state. Null calls and states without a case get the unknown
	 * icon.
	 */
	public static int getCallImageId(CallMan.Call call) {
		if (call != null) {
			switch (call.callStateGet()) {
			case 116:
				return R.drawable.nw_calls_outgoing;

			case 1:
				return R.drawable.nw_calls_calling;
				
			case 3:
				return R.drawable.nw_calls_connected;
				
			case 2:
				return R.drawable.nw_calls_dialing;
				
			case 115:
				return R.drawable.nw_calls_missed;

			case 113:
				return R.drawable.nw_calls_incoming;

			case 4:
				return R.drawable.nw_calls_onhold;
				
			case 5:
				return R.drawable.nw_calls_playingprompt;
				
			case 6:
				return R.drawable.nw_calls_receivingfax;
				
			case 7:
				return R.drawable.nw_calls_leavingmessage;
				
			case 8:
				return R.drawable.nw_calls_finished;
			}
		}
		return R.drawable.nw_calls_unknown;
	}

	/**
	 * Recording states 0, 1 and 2 get their own icons. Null calls and other states reuse the
	 * unknown call icon.
	 */
	public static int getCallRecordingImageId(CallMan.Call call) {
		if (call != null) {
			switch (call.recordStateGet()) {
			case 0:
				return R.drawable.nw_actions_answer;
				
			case 1:
				return R.drawable.nw_actions_record_start;
				
			case 2:
				return R.drawable.nw_actions_record_pause;
				
			}
		}
		return R.drawable.nw_calls_unknown;
	}

	@Override
	public String boundButton() {
		return "call";
	}
	
	/**
	 * Acts as the view, its own list adapter and an address book target at once. run() is the
	 * single repaint path and reads the calls, recentDials and searchResults fields.
	 */
	protected class Ui extends UCScreen.Ui implements ListAdapter, Runnable, ScrAddressBook.IAddressBookTarget {
        private ListView list;
        private ImageButton searchButton;
        private ViewGroup viewGroup;
        /**
         * Holds the observers the ListView registers through registerDataSetObserver; run()
         * notifies them after each snapshot refresh.
         */
        private final DataSetObservable dataSetObservable = new DataSetObservable();
        private EditText searchField;
        /**
         * Snapshots copied in updateItems, so the list's counts and positions stay fixed between
         * repaints even if the sources change.
         */
        ArrayList<CallMan.Call> calls;
        ArrayList<Cfg.RecentItem> recentDials;
        /**
         * Top row inside the mailbox group; run() sets its title and description.
         */
        UniListItem mbiTop;

        public Ui(ActivityMain a) {
            super(a);

            try {
				LayoutInflater inflater = LayoutInflater.from(activity);
				viewGroup = (ViewGroup) inflater.inflate(R.layout.layout_list_n_search, null, false);
            } catch (Exception e) {
				UcLog.ex(e);
			}

				// The mailbox group is made visible to host the top item, which opens dial
				// settings when tapped.
				ViewGroup mymailboxGroup = (ViewGroup) viewGroup.findViewById(R.id.my_mailbox);
				mymailboxGroup.setVisibility(View.VISIBLE);

				mbiTop = UniListItem.create(activity);
				mbiTop.setOnClickListener(new View.OnClickListener() {

					public void onClick(final View v) {
						rt.uiStackPush(new ScrSettingsDial(rt), false);
					}

				});
				mbiTop.setImage(R.drawable.nw_call32);
				// run() fills calls and recentDials before the top item's title reads them. No
				// observers are registered yet, so its notify has no effect on the list.
				run();
				mymailboxGroup.addView(mbiTop, -1, -1);

				list = (ListView) viewGroup.findViewById(R.id.list);

				// Each row's view carries its item as tag (set in getView), so the click resolves
				// the object without a position lookup.
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent,	View view, int position, long id) {
						activateObject(view.getTag());
					}
				});

				searchButton = (ImageButton) viewGroup.findViewById(R.id.button_search);
				// The search and clear buttons are hidden; the text field's own clear icon empties
				// it.
				searchButton.setVisibility(View.GONE);
				searchButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						UiRef.hideKeyboard(searchField);
						doSearch(searchField.getText().toString());
					}
				});

				viewGroup.findViewById(R.id.button_clear).setVisibility(View.GONE);
				((ImageButton) viewGroup.findViewById(R.id.button_clear)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						searchField.setText("");
						doSearch("");
					}
				});

				final RelativeLayout sectionSearch = (RelativeLayout) viewGroup.findViewById(R.id.search_section);
				// Posting runs this on the UI thread after the constructor returns, so searchField
				// stays null until then. The field is sized to fill the space left of the clear
				// button.
				sectionSearch.post(new Runnable() {
					public void run() {
						try {
							searchField = new EditText(activity);
						} catch (Exception e) {
							UcLog.ex(e);
						}
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
						params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
						params.alignWithParent = true;
						params.addRule(RelativeLayout.LEFT_OF, R.id.button_clear);
						sectionSearch.addView(searchField, params);

						// Consumes the Done action and only hides the keyboard; searching already
						// follows every text change.
						searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
							public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
								UiRef.hideKeyboard(searchField);
								return true;
							}
						});

						searchField.setHint(rt.rc.str(R.string.STR_PHONE_NUM_TO_DIAL));
						searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);
						// Phone input type with a single line and the Done action: the field holds
						// a number to dial or search for.
						searchField.setInputType(InputType.TYPE_CLASS_PHONE);
						searchField.setSingleLine();

						searchField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.nw_clear24, 0);
						// touching the clear icon on the right empties the field
						searchField.setOnTouchListener(new View.OnTouchListener() {
							public boolean onTouch(View v, MotionEvent event) {
								// Index 2 of getCompoundDrawables is the right-hand drawable, set
								// just above as the clear icon.
								final int DRAWABLE_RIGHT = 2;
								boolean ret = false;
								final int right = searchField.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width();
								// The hit zone spans from the icon's left edge minus 5 px to 5 px
								// past the view: width 400, right padding 10 and icon 24 give x
								// from 361 to 405. Touches there are consumed so the cursor does
								// not move, and the text is cleared only on ACTION_DOWN.
								if ((int) event.getX() >= ((EditText) v).getWidth() - ((EditText) v).getPaddingRight() - right - 5
										&& (int) event.getX() <= ((EditText) v).getWidth() + 5) {

									if (event.getAction() == MotionEvent.ACTION_DOWN) {
										// Clearing the text fires afterTextChanged, which calls
										// doSearch with an empty string and so cancels the search.
										if (searchField.getText().toString().length() > 0)
											searchField.setText("");
									}
									ret = true;
								}
								return ret;
							}
						});

						searchField.addTextChangedListener(new TextWatcher() {

							public void onTextChanged(CharSequence s, int start, int before, int count) {
							}

							public void beforeTextChanged(CharSequence s, int start, int count,
									int after) {
							}

							// Every edit restarts the search with the whole text; an empty text
							// cancels it.
							public void afterTextChanged(Editable s) {
								String text = searchField.getText().toString();
								
								doSearch(text);
							}
						});
					}
				});

				// Recent dials are sorted and cut to 10 entries in the configuration itself before
				// the snapshot is taken.
				rt.cfg.recentDials.sortRecentItems();
				rt.cfg.recentDials.truncate(10);
				updateItems();
				list.setAdapter(this); // important to call this in the end cause it leads to calls to isEnabled
        }

        /**
         * False because the section header rows are disabled through isEnabled.
         */
        @Override
		public boolean areAllItemsEnabled() {
        	return false;
		}

		/**
		 * Copies the config's recent items and the call manager's calls. With no call manager the
		 * call list is empty rather than null, so getCount can always size it.
		 */
		private void updateItems() {
            recentDials = new ArrayList<Cfg.RecentItem>(rt.cfg.recentDials.items);
            calls = rt.callman != null ? new ArrayList<CallMan.Call>(rt.callman.callsBrunch()) : new ArrayList<CallMan.Call>();
		}

		/**
		 * Dispatches on the tagged row object: mailboxes, recent items and phones open the dialer,
		 * and calls open a call screen. Header strings and null match no branch and are ignored.
		 */
		private void activateObject(Object item) {
            if (item instanceof UCContactRuntime) {
            	UCContactRuntime mbx = (UCContactRuntime) item;
               rt.dialer(activity).showDialFrom(mbx);
            } else if (item instanceof CallMan.Call) {
            	CallMan.Call call = (CallMan.Call) item;
                rt.uiStackPush(new ScrNwCall(rt, call), true);
            } else if (item instanceof Cfg.RecentItem) {
            	Cfg.RecentItem ri = (Cfg.RecentItem) item;
                
            	if (ri.data.endsWith(":")) {
                    // entry stored with a trailing ":" - look up the mailbox by the number without it
                	String cleanExt = ri.data.substring(0, ri.data.length()-1);
                	UCContactRuntime mbx = rt.getMailboxByNumber(cleanExt);
                	
                    if (mbx != null) {
                         rt.dialer(activity).showDialFrom(mbx);
                    } else {
                        Dialer.DialDest d = new Dialer.DialDest();
                    	d.title = ri.title;
                    	d.ext = cleanExt;
                    	d.extType = UCConst.EXTTYPE_MAILBOX;
    	                rt.dialer(activity).showDialFrom(d);
                    }
                } else {
                    rt.dialer(activity).showDialFrom(ri);
                }
            } else if (item instanceof UCPhoneBase) {
            	UCPhoneBase n = (UCPhoneBase) item;
                rt.dialer(activity).showDialFrom(n);
            }
		}
		
		/**
		 * Incremented for every new search; only results carrying the current number are accepted.
		 */
		private int searchNumberSeed = 0;
		/**
		 * Contains latest search number. If it is non zero, the search is in progress. 
		 */
		private volatile int searchNumber = 0;
		
		/**
		 * Null means there is no search section. It is replaced on the UI thread by each result
		 * batch and cleared on cancel and on call or recent-dial updates.
		 */
		private List<Object> searchResults = null;
		
		/**
		 * Each new non-empty value gets a fresh number from the seed (the first search is 1), so
		 * results of any earlier search no longer match searchNumber. Cancelling sets searchNumber
		 * to 0, which no search carries, and hides the busy indicator.
		 */
		private void doSearch(String newValue) {
			if (newValue == null || newValue.length() == 0) {
				// cancel search
				searchResults = null;
				searchNumber = 0;
				rt.showBusy(false, activity);
			} else {
				// start search
				searchNumber = ++searchNumberSeed;
				rt.showBusy(true, activity);
				// onSearchResults expects args to hold this search number as an Integer for its
				// match check.
				rt.search(newValue, Rt.SearchFlags.all, searcher, searchNumber, null);
			}

			run(); // repaint in any case
		}

		private Rt.ISearcher searcher = new Rt.ISearcher() {
			public void rtOnSearchResults(boolean searchDone, Rt.SearchResults results, Object args, Object resultArgs) {
				onSearchResults(searchDone, results, args);
			}
		};

		/**
		 * Hops to the UI thread before touching searchResults. Results for a stale or cancelled
		 * search are dropped, and a final batch resets searchNumber to 0, so later batches for
		 * that search are dropped too. Each batch replaces the previous list, phones first and
		 * then mailboxes.
		 */
		private void onSearchResults(final boolean searchDone, final Rt.SearchResults results, Object args) {
			final Object tag = args;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					
					if (((Integer) tag).intValue() != searchNumber) {
						return;
					}

					if (searchDone) {
						searchNumber = 0;
						rt.showBusy(false, activity);
					}

					searchResults = new Vector<Object>(results.phones.size() + results.mailboxes.size());

					searchResults.addAll(results.phones);
					searchResults.addAll(results.mailboxes);
					
					Ui.this.run(); // repaint

				}
			});
		}

		/**
		 * Each non-empty section adds one header row, e.g. 2 search results, 3 calls and no recent
		 * dials give 3 + 4 + 0 = 7 rows.
		 */
		public int getCount() {
			int callsLength = calls.size();
			if (callsLength > 0)
				++callsLength;
			
			int dialsLength = recentDials.size();
			if (dialsLength > 0)
				++dialsLength;

			int searchLength = searchResults != null ? searchResults.size() : 0;
			if (searchLength > 0)
				++searchLength;
			
			return callsLength + dialsLength + searchLength;
		}
		
		/**
		 * Four view types, 0 to 3, matching getItemViewType: headers are 1, phones and recent
		 * items 2, and calls and mailboxes fall to 0.
		 */
		public int getViewTypeCount() {
			return 4;
		}

		public int getItemViewType(int position) {
			Object item = getItem(position);
			
			if (item instanceof String)
				return 1;
			else if (item instanceof UCPhoneBase)
				return 2;
			else if (item instanceof Cfg.RecentItem)
				return 2;
			else if (item instanceof UniListItem)
				return 3;
			
			return 0;
		}

		/**
		 * Walks the sections in display order, subtracting each section's length with its header.
		 * With the counts from getCount's example, position 4 is past the 3 search rows, becomes 1
		 * in the calls section and returns calls.get(0). Positions beyond the last section return
		 * null.
		 */
		public Object getItem(int position) {
			int searchLength = searchResults != null ? searchResults.size() : 0;
			if (searchLength > 0)
				++searchLength;

			if (position < searchLength) {
				if (position == 0)
					return rt.rc.str(R.string.IDS_LANTALK_SEARCH_RESULTS);
				
				return searchResults.get(position - 1);
			}

			position -= searchLength;
			int callsLength = calls.size();
			if (callsLength > 0)
				++callsLength;
			
			if (position < callsLength) {
				// first item is header "calls"
				if (position == 0)
					return rt.rc.str(R.string.STR_CALLMAN_ACTIVE);
				else {
					position -= 1;
					return calls.get(position);
				}
			}
			
			
			position -= callsLength;
			int dialsLength = recentDials.size();
			if (dialsLength > 0)
				++dialsLength;

			if (position < dialsLength) {
				// first item is header "recent"
				if (position == 0)
					return rt.rc.str(R.string.STR_CALLMAN_RECENT);
				else {
					position -= 1;
					return recentDials.get(position);
				}
			}

			// unknown position...
			return null;
		}

		public long getItemId(int position) {
			Object item = getItem(position);

			if (item instanceof UCContactRuntime) {
				// Mailbox ids get a high tag bit ORed in. The other kinds pass a distinct constant
				// per kind, together with their hash code or the phone's syntheticId, to
				// Convert.toLong.
				return ((UCContactRuntime) item).MailboxID | 0x7000000000000000L;
			}
			else if (item instanceof String)
				return Convert.toLong(0x60000000, item.hashCode());
			else if (item instanceof Cfg.RecentItem)
				return Convert.toLong(0x50000000, item.hashCode());
			else if (item instanceof CallMan.Call)
				return Convert.toLong(0x40000000, item.hashCode());
			else if (item instanceof UCPhoneBase)
				return Convert.toLong(0x30000000, ((UCPhoneBase)item).syntheticId);
			else
				return Convert.toLong(0, item.hashCode());
		}

		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Reuses convertView only when it has the needed shape: a TextView for headers, a
		 * RelativeLayout for recent items and phones, and UniListItem.recreate for mailboxes and
		 * calls.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View resultView;
			
			Object obj = getItem(position);


            if (obj instanceof String) {
                if (convertView instanceof TextView)
                    resultView = (TextView) convertView;
                else
					resultView = (TextView) LayoutInflater.from(activity).inflate(R.layout.layout_locations_header, null, false);
                ((TextView) resultView).setText(obj.toString());
			} else if (obj instanceof UCContactRuntime) {
                UniListItem ulvi = UniListItem.recreate(convertView, activity);
                resultView = ulvi;
                ulvi.setMailbox((UCContactRuntime) obj, rt);
            } else if (obj instanceof CallMan.Call) {
            	CallMan.Call call = (CallMan.Call) obj;
                
                UniListItem ulvi = UniListItem.recreate(convertView, activity);
                resultView = ulvi;
                ulvi.setTitle(getCallDescription(call));
                ulvi.setDescription(getCallComplexStatus(rc, call));
                ulvi.setImage(getCallImageId(call));

            } else {
				if (convertView instanceof RelativeLayout)
					resultView = convertView;
				else
					resultView = LayoutInflater.from(activity).inflate(R.layout.simple_list_item, null, false);
				
				TextView description = (TextView) resultView.findViewById(R.id.description);
				ImageView picture = (ImageView) resultView.findViewById(R.id.picture);
				
				if (obj instanceof Cfg.RecentItem) {
					// This local rc shadows the outer UCMobileRC rc within this branch.
					Cfg.RecentItem rc = (Cfg.RecentItem) obj;
					
					picture.setImageResource(R.drawable.nw_events32);
					description.setText(rc.toString());
					
				} else if (obj instanceof UCPhoneBase) {
					UCPhoneBase ucp = (UCPhoneBase) obj;
					
					picture.setImageResource(R.drawable.nw_call32);
					// The "%s" placeholder receives the phone's toString.
					description.setText(rt.rc.str(
							R.string.STR_CALLMAN_DIAL_S).replace("%s", ucp.toString()));
				}
			}
			
			// The tag is what the item click listener passes to activateObject.
			resultView.setTag(obj);
			return resultView;
		}

		public boolean isEmpty() {
			return getCount() == 0;
		}

		public void registerDataSetObserver(DataSetObserver observer) {
			dataSetObservable.registerObserver(observer);
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
			dataSetObservable.unregisterObserver(observer);
		}

		/**
		 * Only the header strings are disabled, so they ignore clicks.
		 */
		public boolean isEnabled(int position) {
			return !(getItem(position) instanceof String);
		}
		
		public View asView() {
			return viewGroup;
		}

		/**
		 * The option menu gets call history and address book entries. The address book receives
		 * this Ui as target, so its choice returns through abTarget.
		 */
		public void onMessage(Message msg) {
			if (msg instanceof MessageScreenShown) {
			
			} else if (msg instanceof MessageOptionMenu) {
				MessageOptionMenu m = (MessageOptionMenu) msg;

				m.menu.add(rt.rc.str(R.string.IPHONE_STR002)).setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(final MenuItem item) {
								rt.uiStackPush(new ScrCallHistory(rt));
								return true;
							}
				});
				m.menu.add(rt.rc.str(R.string.ANDROID_STR_ADDRESSBOOK)).setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(final MenuItem item) {
						rt.uiStackPush(new ScrAddressBook(rt, Ui.this), true);
						return true;
					}
				});

			} else if (msg instanceof MessageUiStackPop) {
				// Hides the keyboard when a screen is popped.
				UiRef.hideKeyboard(searchField);

            } else if (msg instanceof MessageRecentDialsUpdate) {
                // Clearing search results makes the calls and recent sections show without the
                // search section above them. These messages may come off the UI thread, where the
                // list must not lose its rows between layouts.
                activity.runOnUiThread(new Runnable() { public void run() { searchResults = null; Ui.this.run(); } }); // enforce new recent items to be visible

            } else if (msg instanceof MessageCallUpdate || msg instanceof MessageCallRemoved) {
                // Call changes also drop the search section so the active calls show, then repaint
                // on the UI thread.
                activity.runOnUiThread(new Runnable() { public void run() { searchResults = null; Ui.this.run(); } }); // enforce new recent items to be visible
            } else if (msg instanceof MessageDialConfigChanged) {
            	// Dial configuration changes repaint without clearing the search, since this Ui is
            	// itself the Runnable.
            	activity.runOnUiThread(this);
            }

		}

		/**
		 * Refreshes the snapshots, tells the ListView, then retitles the top item. With calls
		 * present the "%i" placeholder gets their count, e.g. 2 calls put "2" in the title.
		 * Otherwise it shows searching while searchNumber is non-zero, else ready.
		 */
		public void run() {
			updateItems();
			dataSetObservable.notifyChanged();

			int phonesCount = calls.size();
			if (phonesCount > 0)
				mbiTop.setTitle(rc.str(R.string.STR_CALLMAN_CALLS).replace("%i", String.valueOf(phonesCount)));
			else
				mbiTop.setTitle(rc.str(searchNumber > 0 ? R.string.STR_CALLMAN_SEARCHING : R.string.STR_CALLMAN_READY));

            String descr = null;
            
            try {
                // callBackKind picks the callback number shown; a kind without its own case looks
                // up the registered phone by PhoneAddrID.
                switch (rt.cfg.callBackKind) {
                case Cfg.CALLBACK_KIND_SPECIFIED:
                	descr = rt.cfg.callBackSpecified;
                	break;
                case Cfg.CALLBACK_KIND_DEVICE:
                	descr = rt.cfg.ownPhone;
                	break;
                case Cfg.CALLBACK_KIND_CURRENT:
                	descr = rt.currentLocation.Ext;
                	break;
                default:
                	// In the default branch descr stays null when no registered phone has the
                	// configured PhoneAddrID.
                	long locID = rt.cfg.callBackRegistered;
                	for (int i = 0; i < rt.phones.size(); ++i) {
                		UCLocationPhone ucPhone = rt.phones.elementAt(i);
                		if (ucPhone.PhoneAddrID == locID) {
                			descr = ucPhone.Extension;
                			break;
                		}
                	}
                	break;
	            }
            } catch (Exception e) {
				UcLog.ex(e);
			}

            // An empty number shows the not-configured text. A non-empty one is wrapped in the
            // direct-call template only when telephony can place and receive calls and direct
            // calls are allowed. A null descr passes through unchanged.
            if (descr != null && descr.length() == 0)
            	descr = rc.str(R.string.IDS_WIDGET_NOT_CONFIGURED);
            else if (descr != null && rt.tel.canPlaceAndReceiveCalls() && rt.cfg.callBackAllowDirect)
            	descr = rc.str(R.string.STR_CALLMAN_AND_DIRECT_TEMPLATE).replace("%s", descr);

            mbiTop.setDescription(descr);
		}

		/**
		 * Address book picks arrive here. A null destination is ignored; otherwise it goes to the
		 * dialer's showDialFromWithDestFormat.
		 */
		public void abTarget(Dialer.DialDest n, ScrAddressBook screen) {

			if (n != null)
                rt.dialer(null).showDialFromWithDestFormat(n);
        }

		@Override
		public void onReleaseView() {
		}

	}
}

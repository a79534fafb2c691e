/*
 * Runs a dial screen that takes typed text and reads it as a phone number, a mailbox search or
 * both, then hands the chosen target to the built-in dialer or to an optional IDialTarget. The
 * inner Ui view is also its own list adapter. With no search params it lists recent dials, plus an
 * address book row when standalone. While a search runs it lists nothing, and afterwards it lists
 * the found mailboxes, led by the typed number when that also parsed as a phone number. Search
 * results arrive as messages: a count creates the result vector, items fill it, and a finished
 * message runs onSearchDoneInt on the UI thread.
 */
package com.ralvolio.UCMobile;

import android.database.DataSetObserver;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageNewMetrics;
import com.ralvolio.UCMobile.messages.MessageSearchMailbox;
import com.ralvolio.UCMobile.messages.MessageSearchMailboxCount;
import com.ralvolio.UCMobile.messages.MessageSearchMailboxFinished;
import com.ralvolio.UCMobile.messages.MessageSearchMailboxItem;
import com.ralvolio.UCMobile.ucobjects.UCConst;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ui.UiRef;
import com.ralvolio.UCMobile.umst.PhoneFormatter;

import java.util.Vector;

public class ScrDial extends UCScreen {
	/**
	 * Passed as the last argument of PhoneFormat for typed numbers, both direct and from the list;
	 * recent phone entries pass null instead.
	 */
	public Object tag = null;//may be set externally before show

	/**
	 * dialTarget gets either a DialDest (recent mailbox entry) or a contact (found mailbox);
	 * onRemove calls it with both null. dialTargetNeedFormat supplies the formatter used for plain
	 * phone numbers.
	 */
	public interface IDialTarget {
		void dialTarget(ScrDial scrDial, Dialer.DialDest dest, UCContactRuntime contact);
		PhoneFormatter dialTargetNeedFormat(ScrDial scrDial);
	}
	/**
	 * Null means standalone mode. Every dialing path clears it after use, so the null report in
	 * onRemove only reaches a caller that got no target.
	 */
	IDialTarget customCaller=null;

    public ScrDial(Rt rt, IDialTarget customCaller) {
    	super(rt);
    	this.customCaller=customCaller;
	}
   
    @Override
    protected void onRemove() {
    	super.onRemove();
    	// Tells a still-attached custom caller that the screen closed without a choice.
    	if(customCaller!=null) customCaller.dialTarget(this,null,null);
    }
    
    //returns the string if it contains only digits 0123456789, otherwise an empty string
    public static String numberStripZeroes(String s) {
    	// Null stays null and empty stays empty; the first non-digit makes the whole result empty,
    	// e.g. "12-3" returns "".
    	if(s==null)return null;
    	if(s.length()==0)return "";
    	String numberStripped="";
    	for (int i = 0; i < s.length(); i++) {
    	      char c = s.charAt(i);
    	      if(c<'0' || c>'9')return "";
    	      numberStripped+=c;
    	 }
    	if(numberStripped.length()==0) return "0";
    	else return numberStripped;
    }
    
    //validate phone numbers as they can start with + or can have (x) in them!
    public static String parsePhoneNo(String phoneNoOriginal) {
    	// Defaults drop a leading '+' and keep parentheses, e.g. "+1 (555) 123-45" becomes
    	// "1(555)12345".
    	return parsePhoneNo(phoneNoOriginal,false,true);
    }
	public static String parsePhoneNo(String phoneNoOriginal,boolean allowPlusPrefix, boolean allowParentheses) {
		if(phoneNoOriginal==null) return null;
		phoneNoOriginal=phoneNoOriginal.trim();
		if(phoneNoOriginal.length()==0) return null;

		char c=phoneNoOriginal.charAt(0);
		// Only one leading '+' is removed, and only when allowPlusPrefix is false.
		if(c=='+' && !allowPlusPrefix)
			phoneNoOriginal=phoneNoOriginal.substring(1);

		StringBuilder phoneNoParsed=new StringBuilder();
		// These two flags allow at most one '(' followed later by one ')'; a second '(' or a ')'
		// before any '(' rejects the input.
		boolean hadParenthesesOpen=false;
		boolean hadParenthesesClose=false;
		for (int i = 0; i < phoneNoOriginal.length(); i++) {
			c = phoneNoOriginal.charAt(i);
			switch(c) {
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				phoneNoParsed.append(c);
				break;
			case '(':
				if(hadParenthesesOpen) return null;
				phoneNoParsed.append(c);
				hadParenthesesOpen=true;
				break;
			case ')':
				if(!hadParenthesesOpen) return null;
				if(hadParenthesesClose) return null;
				phoneNoParsed.append(c);
				hadParenthesesClose=true;
				break;
			// Spaces, dashes and dots are separators and are dropped from the result.
			case ' ':
			case '-':
			case '.':
				//skip
				break;
			// Any other character, including letters, makes the input unparseable.
			default:
				return null;
			}
		}
		phoneNoOriginal=phoneNoParsed.toString();
		// Input made only of separators, e.g. " - . ", ends up empty and is rejected.
		if(phoneNoOriginal.length()==0) return null;
		if(hadParenthesesOpen) {
			if(!hadParenthesesClose) return null;
			// An empty group or a number ending in ')' is rejected: "(555)12" passes, "555(12)"
			// and "1()2" do not.
			if(phoneNoOriginal.contains("()")) return null;
			if(phoneNoOriginal.endsWith(")")) return null;
			// With parentheses not allowed they are stripped after validation, so "(555)123"
			// becomes "555123".
			if(!allowParentheses)
				phoneNoOriginal=phoneNoOriginal.replace("(","").replace(")","");
		}
		return phoneNoOriginal;
	}
    
    @Override
    public String title()  { return rt.rc.str(R.string.IDS_DIAL); }
    
    @Override
    protected IView createView(ActivityMain activity) {
		return new Ui(activity);
    }
    
    class Ui extends ScrLinearLayout
    	implements ListAdapter, AdapterView.OnItemClickListener,android.view.View.OnKeyListener
    {
		/**
		 * Null puts the list in recent-dials mode; non-null means the last input parsed as a
		 * mailbox search.
		 */
		MbxSearch.MbxSearchParams p=null;
		String phoneNoParsed=null;
		String phoneNoOriginal=null;
		
		/**
		 * Total reported by the count message; it is compared with SEARCH_CHUNK to warn about
		 * truncated results.
		 */
		long foundCount=0;
		Vector<UCContactRuntime> foundItems=null;
		/**
		 * Blocks a second search and all list clicks until the finished message arrives.
		 */
		boolean searchStarted=false;
		
		UcLinearLayout searchBar;
		UcImageButton buttonSearch;
		UcEditText inputSearch;
		TextViewExt textNotes;
		UcListView list;
		
		public Ui(ActivityMain activity) {
			super(activity);
	  		// Recent dials are sorted and cut to ten before the first list is built.
	  		rt.cfg.recentDials.sortRecentItems();
	  		rt.cfg.recentDials.truncate(10);//limit list
	  		
	  		addView(searchBar = new UcLinearLayout(activity));
	  		
	  		// Search starts before the default click handling runs.
	  		buttonSearch = new UcImageButton(activity) {
	  			@Override
	  			public boolean performClick() {
	  				startSearch();
	  				return super.performClick();
	  			}
	  		};
	  		buttonSearch.setImageResource(R.drawable.receiver2);
	  		buttonSearch.setMinimumWidth(40);
	  		
	  		buttonSearch.setLayoutParams(new LinearLayout.LayoutParams(
	  			LayoutParams.WRAP_CONTENT,
	  			LayoutParams.WRAP_CONTENT));
	  		
	  		inputSearch=new UcEditText(activity);
	  		inputSearch.setOnKeyListener(this);
	  		
	  		inputSearch.setSingleLine();
	  		// Returns false so the editor still handles the search action itself after the search
	  		// starts.
	  		inputSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
	  	        public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
	  				if(actionId==EditorInfo.IME_ACTION_SEARCH)
	  					startSearch();
	  				return false;
	  			}
	  		});
	  		inputSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
	  		inputSearch.setHint(rt.rc.str(R.string.IDS_NUMBER_OR_MAILBOX_HINT));
	  		inputSearch.setMinimumWidth(activity.screenWidth - 50);
	  		// This filter returns the source unchanged, so no typed character is rejected.
	  		inputSearch.setKeyListener(new DigitsKeyListener() {
	  			@Override
	  			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	  				return source;
	  			}
	  		});
	  		
	  		searchBar.addView(inputSearch);
	  		searchBar.addView(buttonSearch);
	  		addView(textNotes=new TextViewExt(activity));
	  		textNotes.setTextColor(0xff888888);
	  		textNotes.setPadding(20, 10, 20, 0);
	  		

	  		addView(list=new UcListView(activity));
	  		list.setOnItemClickListener(this);
	  		// p is still null here, so the first list shows recent dials.
	  		setList();
		}
		
		private boolean isStandalone() { return customCaller==null; }
		
		private void updateMailbox(UCContactRuntime item){
			// Mailbox entries are stored as the mailbox number plus ':' with their mailbox id.
			// onItemClick uses the trailing ':' to tell them apart from phone numbers, which are
			// stored with id 0.
			rt.cfg.recentDials.updateRecentItem(
				item.Mailbox+":",
				item.toString(),
				item.MailboxID);
			rt.cfg.save();
		}
		
		private void updatePhoneNo(String phoneNo){
			rt.cfg.recentDials.updateRecentItem(
				phoneNo,
				phoneNo,
				0);
			rt.cfg.save();
		}
		
		/**
		 * Picks one of three list states. Clearing the adapter while searching hides stale rows
		 * until onSearchDoneInt calls this again.
		 */
		private void setList(){
			if(p==null) {//list is recent items
				textNotes.setText(rt.rc.str(R.string.IDS_SPEED_DIAL));
				list.setAdapter(this);
			} else {//list is search result or "input is a phone number" warning
				if(searchStarted) {
					textNotes.setText(rt.rc.str(R.string.IDS_SEARCHING));
					list.setAdapter(null);
				} else {
					textNotes.setText(rt.rc.str(R.string.IDS_SELECT_ITEM));
					list.setAdapter(this);
				}
			}
		}
		
		/**
		 * Page size sent with each search request and threshold for the too-many-results toast.
		 */
		private final static int SEARCH_CHUNK=25;
		private void startSearch() {
			if(searchStarted) return;
			
			String txt=inputSearch.getText().toString().trim();
			phoneNoOriginal=txt;
			// Both parsers run on the same trimmed text, so input can be a phone number, a search,
			// or both.
			phoneNoParsed=parsePhoneNo(txt);
			p=MbxSearch.parseInput(txt);
			
			if(p==null && phoneNoParsed==null) {
				inputSearch.setError(rt.rc.str(R.string.IDS_NUMBER_OR_MAILBOX_HINT)); //parse error
				return;
			}
			
			// Input that parses only as a phone number is dialed without searching. It goes to the
			// custom caller when one is set, otherwise to the built-in dialer.
			if(p==null) {
				//input is only a phone number; dial it
	  			updatePhoneNo(phoneNoOriginal);
	  			rt.umst.PhoneFormat(
	  				(customCaller==null)? rt.dialer(activity):customCaller.dialTargetNeedFormat(ScrDial.this),
	  				phoneNoOriginal, null,
	  				tag);
	  			// Clearing the caller means a later onRemove will not report null targets to it.
	  			customCaller=null;
	  			rt.uiStackPop(ScrDial.this);
				return;
			}
			
			// Set before the request so the list shows the searching state and further searches
			// are ignored.
			searchStarted=true;
			
			p.chunkSize=SEARCH_CHUNK;
			foundCount=0;
			// Stays null until the count message arrives; onSearchDoneInt treats a still-null
			// vector as a failed search.
			foundItems=null;
			setList();
			
			UiRef.hideKeyboard(inputSearch);
			// Results are sorted by mailbox number ascending, using the page and mailbox range
			// parsed from the input.
			rt.umst.UCSearchMailbox(""/*startsWithString*/,UCConst.SortBy.MailboxNumber,true /*ascending*/,p.page,p.chunkSize,p.mbxFrom,p.mbxTo,p.fname,p.lname,true/*canLogin*/);
		}
		
		@Override
		public void onMessage(Message msg){
			super.onMessage(msg);
			if(msg instanceof MessageNewMetrics){
				// Re-fits the input to the new screen width, keeping 50 pixels for the search
				// button.
				inputSearch.setMinimumWidth(activity.screenWidth - 50);
				inputSearch.setWidth(    activity.screenWidth - 50);
			} else if(msg instanceof MessageSearchMailbox) {
				if(msg instanceof MessageSearchMailboxCount) {
					foundCount=((MessageSearchMailboxCount)msg).count;
					foundItems=new Vector<UCContactRuntime>(SEARCH_CHUNK);
				} else if(msg instanceof MessageSearchMailboxItem) {
					// Items that arrive before a count message are dropped.
					if(foundItems==null) return;
					foundItems.add(((MessageSearchMailboxItem)msg).item);
				} else if(msg instanceof MessageSearchMailboxFinished) {
					// Completion is posted to the UI thread because it changes views and the list.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							searchStarted = false;
							onSearchDoneInt();
						}
					});
				}
			}
		}
		
		void onSearchDoneInt() {
			// A search that produced no count message is reported as failed.
			if(foundItems==null){
				p=null;
				textNotes.setText(rt.rc.str(R.string.IDS_ERR_SEARCH_FAILED));
				return;
			}
			if(foundCount==0){
				//0 results; go to "call" with current number
				if(phoneNoParsed!=null) {
					updatePhoneNo(phoneNoOriginal);
		  			rt.umst.PhoneFormat(
		  				(customCaller==null)? rt.dialer(activity):customCaller.dialTargetNeedFormat(ScrDial.this),
		  				phoneNoOriginal, null,
		  				tag);
		  			customCaller=null;
		  			rt.uiStackPop(ScrDial.this);
		  			return;
				}
				
	  			rt.ntf().showToast(false,
	  				rt.rc.str(R.string.ANDROID_STR_NO_MAILBOXES_FOUND),
	  				Rt.image(getContext(), R.drawable.view_50));
	  			foundItems=null;
	  			p=null;
	  			setList();
			} else {
				//just 1 result; keep going
				if(foundCount==1 && phoneNoParsed==null){
					updateMailbox(foundItems.get(0));
					if(customCaller !=null) {
						customCaller.dialTarget(ScrDial.this,null,foundItems.get(0));
						customCaller=null;
					} else rt.dialer(activity).showDialFrom(foundItems.get(0));
					rt.uiStackPop(ScrDial.this);
					return;
				}
				//1... results
				boolean tooManyItems=(foundCount>SEARCH_CHUNK);
				setList();
				if(tooManyItems){
					String toastTxt=rt.rc.str(R.string.ANDROID_STR_TOO_MANY_MAILBOXES_FOUND).replace(
							"%s",
							Integer.toString(SEARCH_CHUNK)
						);
					rt.ntf().showToast(false, toastTxt,
							Rt.image(getContext(), R.drawable.view_50));
				}
			}
		}
		
		@Override public int getCount() {
			// Recent mode adds one address book row ahead of the recent items when standalone.
			if(p==null) {
				return rt.cfg.recentDials.size(5)
					+ ((isStandalone())? 1:0);
			} else {
				int n = (foundItems == null) ? 0 : foundItems.size();
				// The typed number gets its own first row only after the search ended and only if
				// it parsed as a phone number, e.g. 3 mailboxes plus the number give 4 rows.
				boolean listHasPhoneParsedItem= !searchStarted && phoneNoParsed!=null;
				return n + (listHasPhoneParsedItem ? 1 : 0);
			}
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {
    		// A new row view is built on every call; convertView is not reused.
    		TextViewExt itemView = new TextViewExt(getContext());
    		itemView.setGravity(Gravity.CENTER_VERTICAL);
    		if(p==null) {
    			// The address book row carries a null tag, which onItemClick reads as "open the
    			// address book".
    			if(position==0 && isStandalone()){
    				itemView.setText(rt.rc.str(R.string.ANDROID_STR_ADDRESSBOOK));
    				itemView.setTag(null);
    			} else {
    				// Skips the address book row so position 1 maps to the first recent item.
    				if(isStandalone()) position-=1;
    				Cfg.RecentItem item=rt.cfg.recentDials.items.get(position);
    				itemView.setText(item.title);
    				itemView.setTag(item);
    			}
    		} else if(foundItems!=null){
    			// Row 0 is the typed number with a String tag; the mailbox rows shift down by one.
    			if(phoneNoParsed!=null){
    				if(position==0){
    					itemView.setText(phoneNoOriginal);
    					itemView.setTag(phoneNoOriginal);
    					return itemView;
    				} else position-=1;
    			}
    			UCContactRuntime ucItem=foundItems.get(position);
    			itemView.setText(ucItem.toString());
    			// Available mailboxes show in light grey, unavailable ones in light red.
    			itemView.setTextColor(ucItem.Availability? 0xffcccccc : 0xffff7777);
    			itemView.setTag(ucItem);
    		}
			return itemView;
		}
		
		@Override public final boolean isEmpty() { return getCount()<1; }
		
		/**
		 * The action depends on the row's tag type: null, String, contact or recent item.
		 */
		@Override public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			list.rememberPressed(v);
			// The pressed view is remembered first, but no action runs during a search.
			if(searchStarted) return;
			
			Object tag = v.getTag();
			if(tag==null){
				// The address book is pushed before this screen is popped.
				rt.uiStackPush(new ScrAddressBook(rt,null),true);
				rt.uiStackPop(ScrDial.this);
			}else if(tag instanceof String){
				String phoneNo=(String)tag;
				updatePhoneNo(phoneNo);
	  			rt.umst.PhoneFormat(
	  				(customCaller==null)? rt.dialer(activity):customCaller.dialTargetNeedFormat(ScrDial.this),
	  				phoneNo, null,
	  				ScrDial.this.tag);
	  			customCaller=null;
	  			rt.uiStackPop(ScrDial.this);
			} else if(tag instanceof UCContactRuntime) {
				UCContactRuntime item=(UCContactRuntime)tag;
				updateMailbox(item);
				if(customCaller==null)
					rt.dialer(activity).showDialFrom(item);
				else {
					customCaller.dialTarget(ScrDial.this,null,item);
					customCaller=null;
				}
				rt.uiStackPop(ScrDial.this);
			} else if(tag instanceof Cfg.RecentItem){
				Cfg.RecentItem item=(Cfg.RecentItem)tag;
				// Re-adding the clicked entry refreshes its place among the recent dials.
				rt.cfg.recentDials.updateRecentItem(item.data, item.title, item.mbxId);
				rt.cfg.save();
				// A trailing ':' marks a mailbox entry, e.g. "123:" is dialed as mailbox extension
				// "123".
				if(item.data.endsWith(":")) {
					String mailbox = item.data.substring(0, item.data.length() - 1);
					Dialer.DialDest dest = new Dialer.DialDest();
					dest.title = item.toString();
					dest.ext = mailbox;
					dest.extType = UCConst.EXTTYPE_MAILBOX;
					if(customCaller==null)
						rt.dialer(activity).showDialFrom(dest);
					else {
						customCaller.dialTarget(ScrDial.this,dest,null);
						customCaller=null;
					}
					rt.uiStackPop(ScrDial.this);
				} else {
					// Recent phone numbers pass their stored title to PhoneFormat and a null tag
					// instead of the screen's tag.
					rt.umst.PhoneFormat(
						(customCaller==null)? rt.dialer(activity):customCaller.dialTargetNeedFormat(ScrDial.this),
						item.data, item.title,
						null);
					customCaller=null;
					rt.uiStackPop(ScrDial.this);
					return;
				}
			} else return;
		}

		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Enter or D-pad center on key down starts a search and consumes the key; other keys
            // pass through.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                	startSearch();
                    return true;
                }
            }
            return false;
		}

		@Override public boolean areAllItemsEnabled() { return true; }
		@Override public boolean isEnabled(int position) { return true; }
		@Override public boolean hasStableIds() { return false; }
		@Override public int getViewTypeCount() { return 1; }
		@Override public int getItemViewType(int position) { return 0; }
		@Override public Object getItem(int position) { return null; }
		@Override public long getItemId(int position) { return position; }
		/**
		 * Observers are not kept, so data changes are never announced; setList sets the adapter
		 * again instead.
		 */
		@Override public void registerDataSetObserver(DataSetObserver observer) { }
		@Override public void unregisterDataSetObserver(DataSetObserver observer) { }
	}
}

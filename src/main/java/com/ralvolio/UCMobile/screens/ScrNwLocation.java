/*
 * Base class for list screens built from location-related entries. A subclass fills the shared
 * items vector in refreshItems, and the inner Ui renders two row kinds: a Description entry is
 * drawn with a status stripe, picture, title and check mark, and any other object becomes a text
 * header from its toString. A tap is forwarded to onListItemClick 200 ms later. A
 * MessageLocationChanged clears the busy indicator and pops the screen unless
 * keepWorkingOnNewLocation returns true; in that case location and phone messages rebuild items on
 * the UI thread and notify the list. Subclasses whose canShowGps returns true add a positioning
 * menu entry that either asks to turn GPS on or opens the location services screen.
 */
package com.ralvolio.UCMobile.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.ScrLocationServices;
import com.ralvolio.UCMobile.ScrSettings;
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.base.Convert;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageLocationChanged;
import com.ralvolio.UCMobile.messages.MessageLocationPhones;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;

import java.util.List;
import java.util.Vector;

public abstract class ScrNwLocation extends ScrNw
{
	/**
	 * 1 while this screen has the busy indicator shown, 0 otherwise; hideBusy checks it so that
	 * rt.showBusy(false) is called only once per showBusy.
	 */
	protected int cover=0;
	/**
	 * Holds Description rows and header objects in display order. The adapter reads it by index on
	 * every call, which is why the refresh code rebuilds it before calling notifyChanged.
	 */
	protected volatile Vector items=new Vector();
	
	protected static class Description
	{
		/**
		 * Not read by the adapter here; getItemId returns the position instead.
		 */
		public long id;
		public int imageId;
		/**
		 * The sign picks the status stripe: 0 hides it, positive shows green, negative shows
		 * orange.
		 */
		public int availability;
		public String title;
		public boolean selected;
		public Object tag;
		
		public Description()
		{}
		
		public Description(long id, int imageId, int availability, String text, boolean selected, Object tag)
		{
			this.id=id;
			this.imageId=imageId;
			this.availability=availability;
			this.title=text;
			this.selected=selected;
			this.tag=tag;
		}
	}
	
	public ScrNwLocation(Rt rt)
	{
		super(rt);
	}
	
	/**
	 * Called once from the Ui constructor before the adapter is bound, and again on location or
	 * phone messages when keepWorkingOnNewLocation is true; implementations replace the contents
	 * of items.
	 */
	protected abstract void refreshItems();
	
	
	protected void showBusy(ActivityMain activity)
	{
		// Set unconditionally, so calling this twice still needs only one hideBusy to turn the
		// indicator off.
		cover = 1;
		rt.showBusy(true, activity);
	}
	
	protected void hideBusy(ActivityMain activity)
	{
		// onMessage calls this with a null activity, which is passed on to rt.showBusy.
		if (cover > 0)
		{
			rt.showBusy(false, activity);
			cover = 0;
		}
	}

	@Override
	public void onMessage(Message msg)
	{
	    if(msg instanceof MessageLocationChanged)
	    {
	    	hideBusy(null);
	    	
	    	// The default returns false, so a location change closes the screen; the refresh
	    	// branches in Ui.onMessage check this same flag.
	    	if(!keepWorkingOnNewLocation())
	    		rt.uiStackPop(this);
	    }
	    
	    super.onMessage(msg);
	}
	
	@Override
	protected UCScreen.IView createView(ActivityMain activity)
	{
		// Also stored in the inherited screenView field.
		return screenView=new ScrNwLocation.Ui(activity);
	}
	

	protected boolean canShowGps()
	{
		return false;
	}
	
	protected boolean keepWorkingOnNewLocation()
	{
		return false;
	}
	
	
	
	protected class Ui extends UCScreen.Ui
	{
		/**
		 * Fans notifyChanged out to the observers that the ListView registered through the
		 * adapter; refreshed items reach the screen this way.
		 */
		private final DataSetObservable dataSetObservable=new DataSetObservable();
		protected ViewGroup viewGroup;
		protected ListView list=null;
		protected ListAdapter adapter=null;
		protected Handler handler=new Handler();
		
		public Ui(ActivityMain activity)
		{
			super(activity);
			viewGroup=(ViewGroup)LayoutInflater.from(activity).inflate(R.layout.layout_list, null, false);
			// refreshItems runs before bind attaches the adapter, so the list's first layout
			// already sees the filled items.
			ScrNwLocation.this.refreshItems();
			bind(viewGroup);
		}
		
		@Override
		public View asView()
		{
			return viewGroup;
		}

		@Override
		public void onReleaseView()
		{
		}
		
		
		
		private void showLocationServicesCfg()
		{
			List<ScrSettings.OptionsSet> optsList=new Vector<ScrSettings.OptionsSet>(1);
			optsList.add(ScrSettings.OptionsSet.Opt_TransitToPositioningScreen);
			optsList.add(ScrSettings.OptionsSet.Opt_BoundedScreen);
			ScrSettings cfgScr=new ScrSettings(ScrNwLocation.this.rt, ScrSettings.SettingsSet.Flag_Positioning, optsList);
			
			// The settings screen is pushed first, then this location screen is removed from the
			// stack.
			ScrNwLocation.this.rt.uiStackPush(cfgScr, true);
			ScrNwLocation.this.rt.uiStackPop(ScrNwLocation.this);
		}
		
		

		private void promptGpsOn()
		{
			(new AlertDialog.Builder(activity))
					.setTitle(ScrNwLocation.this.rt.rc.str(R.string.ANDROID_STR_LOCATION_SVC))
					.setIcon(R.drawable.nw_map32)
					.setMessage(ScrNwLocation.this.rt.rc.str(R.string.IDS_LOCSVC_ON_QUESTION))
					.setPositiveButton(ScrNwLocation.this.rt.rc.str(R.string.IPHONE_POSITIVE1),
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									showLocationServicesCfg();
								}
							}
						)
					.setNegativeButton(ScrNwLocation.this.rt.rc.str(R.string.IPHONE_NEGATIVE1),
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// do nothing
								}
							}
						)
					.show();
		}
		
		private void onLocSvcUserRequest()
		{
			// When rt.cfg.gps is off, the user is asked first; the positive button leads to
			// showLocationServicesCfg, and the negative button leaves everything as it is.
			if (!ScrNwLocation.this.rt.cfg.gps)
				promptGpsOn();
			else
			{
				ScrLocationServices scrLopServices=new ScrLocationServices(ScrNwLocation.this.rt);
				ScrNwLocation.this.rt.uiStackPush(scrLopServices, true);
			}
		}
		

		private void bind(ViewGroup view)
		{
			// Makes bind a no-op once list is set, so the listener and adapter are attached only
			// once.
			if (list != null)
				return;

			list = (ListView) view.findViewById(R.id.list);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, final View clickedView, final int position, long id)
					{
						// The click is handled 200 ms later on this Ui's Handler, not inside the
						// callback; clickedView is the row as it was at click time, carrying the
						// tag that getView set.
						handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									ScrNwLocation.this.onListItemClick(clickedView, position);
								}
							}
							, 200L
						);
					}

					
				}
			);
            
			adapter = new ListAdapter()
				{
					@Override
					public boolean areAllItemsEnabled()
					{
						return true;
					}
	
					@Override
					public boolean isEnabled(int pos)
					{
						return true;
					}
	
					@Override
					public int getCount()
					{
						return items.size();
					}
	
					@Override
					public Object getItem(int pos)
					{
						return items.get(pos);
					}
	
					@Override
					public long getItemId(int pos)
					{
						return pos;
					}
	
					@Override
					public int getItemViewType(int pos)
					{
						Object item = items.get(pos);
						// Type 1 for Description rows and 0 for anything else; getViewTypeCount
						// returns 2 to match, so recycled views come back only to rows of the same
						// kind.
						return item instanceof Description ? 1 : 0;
					}
	
					@Override
					public View getView(int pos, View convView, ViewGroup parent)
					{
						Object item = items.get(pos);
						View view = null;
	
						if (item instanceof Description)
						{
							Description desc = (Description) item;
							// A convertView usable as a RelativeLayout is refilled; when the cast
							// yields null, a fresh layout_location_item row is inflated.
							RelativeLayout v = Convert.tryCast(convView,RelativeLayout.class);
							if (v == null)
								v = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.layout_location_item, null, false);
	
							View statusStripe = v.findViewById(R.id.status_stripe);
							ImageView imgUserPic = (ImageView) v.findViewById(R.id.userpic);
							TextView txtTitle = (TextView) v.findViewById(R.id.item_title);
							ImageView imgChecked = (ImageView) v.findViewById(R.id.checked);
	
							// For example, availability 3 gives a visible green stripe, -1 an
							// orange one, and 0 hides the stripe, leaving its colour untouched.
							statusStripe.setVisibility(desc.availability == 0 ? View.INVISIBLE : View.VISIBLE);
							if (desc.availability != 0)
								statusStripe.setBackgroundColor(desc.availability > 0 ? 0xff00ff00 : 0xffff8000);
							imgUserPic.setImageResource(desc.imageId != 0 ? desc.imageId : R.drawable.empty);
							txtTitle.setText(desc.title);
							imgChecked.setVisibility(desc.selected ? View.VISIBLE : View.INVISIBLE);
							view = v;
							// Only Description rows get a tag, so a click handler can tell them
							// apart from header rows by checking the tag.
							view.setTag(item);
						}
						else
						{
							View v=null;
							TextView v2;
							// A recycled header is reused only if it is a TextView tagged
							// "layout_loc_header"; otherwise the header layout is inflated again.
							if (convView != null
											&& (convView instanceof TextView)
											&& "layout_loc_header".equals(convView.getTag()))
							{
								v2 = (TextView) convView;
								v = v2;
							}
							
							if (v == null)
							{
								v2 = (TextView) LayoutInflater.from(activity).inflate(R.layout.layout_locations_header, null, false);
								v = v2;
							}
							else
								v2 = (TextView) v;
	
							// A null item gives an empty header.
							v2.setText(item == null ? "" : item.toString());
							view = v;
						}
	
						return view;
					}
	
					@Override
					public int getViewTypeCount()
					{
						return 2;
					}
	
					@Override
					public boolean hasStableIds()
					{
						return false;
					}
	
					@Override
					public boolean isEmpty()
					{
						return items.size() == 0;
					}
	
					@Override
					public void registerDataSetObserver(DataSetObserver observer)
					{
						// Registering here is what lets dataSetObservable.notifyChanged in
						// onMessage redraw the ListView.
						dataSetObservable.registerObserver(observer);
					}
	
					@Override
					public void unregisterDataSetObserver(DataSetObserver observer)
					{
						dataSetObservable.unregisterObserver(observer);
					}
	
				};
			
			list.setAdapter(adapter);
		}
		
		
		@Override
		public void onMessage(Message msg)
		{
	        if (msg instanceof MessageOptionMenu)
	        {
	        	// The positioning entry is added only when the subclass's canShowGps returns true.
	        	if(ScrNwLocation.this.canShowGps())
	        	{
		        	MessageOptionMenu msgOptionMenu = (MessageOptionMenu) msg;
		        	msgOptionMenu.menu.add(ScrNwLocation.this.rt.rc.str(R.string.IDS_POSITIONING)).setIcon(R.drawable.environment_network).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		        		{
		        			@Override
		        			public boolean onMenuItemClick(MenuItem aboutItem)
		        			{
		        				onLocSvcUserRequest();
		        				return true;
		        			}
		        		});
	        	}
	        } else if (msg instanceof MessageLocationChanged)
	        {
	        	// The rebuild and notify are posted to the UI thread, where the ListView reads the
	        	// adapter, so items changes happen on the same thread as rendering.
	        	activity.runOnUiThread(new Runnable()
	        		{
	        			@Override
	        			public void run()
	        			{
	        				if(ScrNwLocation.this.keepWorkingOnNewLocation())
	        				{
	        					ScrNwLocation.this.refreshItems();
	        					dataSetObservable.notifyChanged();
	        				}
	        			}
	        		}
	        	);
	        }
	        else if(msg instanceof MessageLocationPhones)
	        {
	        	// Phone-list updates follow the same guarded rebuild-and-notify path as location
	        	// changes.
	        	activity.runOnUiThread(new Runnable()
	        		{
	        			@Override
	        			public void run()
	        			{
	        				if(ScrNwLocation.this.keepWorkingOnNewLocation())
	        				{
	        					ScrNwLocation.this.refreshItems();
	        					dataSetObservable.notifyChanged();
	        				}
	        			}
	        		}
	        	);
	        	
	        }
	        
		}

	}

	/**
	 * The default ignores taps; subclasses override this to act on the clicked row's tag.
	 */
	protected void onListItemClick(View clickedView, int position)
	{}

	@Override
	public String boundButton()
	{
		return "location";
	}

}

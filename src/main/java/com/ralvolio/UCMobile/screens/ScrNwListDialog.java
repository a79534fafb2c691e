/*
 * Shows caller-supplied actions as a list screen. Tapping a row sends a MessageResult carrying the
 * chosen ActionDescription through the UI stack and then pops this screen. The inner Ui class owns
 * the inflated list layout and is also its ListAdapter. It reads straight from the items list
 * passed to the constructor. Each row view is tagged with its ActionDescription, so the click
 * listener recovers the choice from the view rather than from the position. The adapter ignores
 * data-set observers, so later changes to the items list are never announced to the ListView.
 */
package com.ralvolio.UCMobile.screens;

import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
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
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.messages.Message;

import java.util.ArrayList;

public class ScrNwListDialog extends ScrNw
{
	/**
	 * Public slots that this class never reads; a caller can store context here and read it back
	 * from MessageResult.dialog when the result arrives.
	 */
	public Object tag1=null;
	public Object tag2=null;
	public int tagInt1=0;
	public int tagInt2=0;
	
	public static final class ActionDescription
	{
		public final String title;
		public final Object image;
		/**
		 * Carried unchanged into the result so the receiver can tell which action was picked
		 * without comparing titles.
		 */
		public final Object tag;
		
		public ActionDescription(String title, Object image, Object tag)
		{
			this.title=title;
			this.image=image;
			this.tag=tag;
		}
		
	}
	
	/**
	 * A non-static inner class, so the constructor can capture the enclosing dialog; receivers get
	 * both the chosen action and the dialog whose tag fields they may have set.
	 */
	public final class MessageResult extends Message
	{
		public final ActionDescription result;
		public final ScrNwListDialog dialog;
		
		MessageResult(ActionDescription result)
		{
			this.result=result;
			this.dialog=ScrNwListDialog.this;
		}
		
	}
	
	
	private final String title;
	/**
	 * Held by reference and read on every getCount and getView call; getView indexes it by
	 * position.
	 */
	private final ArrayList<ScrNwListDialog.ActionDescription> items;
	
	public ScrNwListDialog(Rt rt, String title, ArrayList<ActionDescription> items)
	{
		super(rt);
		this.title=title;
		this.items=items;
	}
	
	
	@Override
	protected UCScreen.IView createView(ActivityMain activity)
	{
		return new ScrNwListDialog.Ui(activity);
	}

	@Override
	public String title()
	{
		return title;
	}

	protected class Ui extends UCScreen.Ui implements ListAdapter
	{
		private LayoutInflater factory=LayoutInflater.from(activity);
		/**
		 * These initialisers run after the super(activity) call, so list already exists when the
		 * constructor body attaches the adapter and click listener.
		 */
		private ViewGroup viewGroup=(ViewGroup)factory.inflate(R.layout.layout_list, null, false);
		private ListView	list=(ListView)viewGroup.findViewById(R.id.list);
		
		
		public Ui(ActivityMain activity)
		{
			super(activity);
			list.setAdapter(this);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						Object obj=view.getTag();
						// Rows whose tag is not an ActionDescription are ignored and the dialog
						// stays open; the position argument is not used.
						if(obj instanceof ActionDescription)
						{
							ActionDescription act=(ActionDescription)obj;
							ScrNwListDialog.this.rt.uiStackSendMessage(new MessageResult(act));
							ScrNwListDialog.this.rt.uiStackPop(ScrNwListDialog.this);
						}
						
					}
				}
			);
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
		    // The id is just the position, which matches hasStableIds returning false.
		    return pos;
		}

		@Override
		public int getItemViewType(int pos)
		{
		    return 0;
		}

		@Override
		public View getView(int pos, View convView, ViewGroup parent)
		{
			ActionDescription act=items.get(pos);
			View view=convView;
			
		    // A recycled view is refilled only if it is a RelativeLayout; otherwise a new
		    // simple_list_item row is inflated.
		    if(view==null || !(view instanceof RelativeLayout))
					view=LayoutInflater.from(activity).inflate(R.layout.simple_list_item, null, false);
		    ((TextView)view.findViewById(R.id.description)).setText(act.title);
		    ImageView pic=(ImageView)view.findViewById(R.id.picture);
		    // image may be a resource id, a Bitmap or a Drawable. Any other value, including null,
		    // clears the ImageView.
		    if(act.image instanceof Integer)
		    	pic.setImageResource((Integer)act.image);
		    else if(act.image instanceof Bitmap)
		    	pic.setImageBitmap((Bitmap)act.image);
		    else if(act.image instanceof Drawable)
		    	pic.setImageDrawable((Drawable)act.image);
		    else
		    	pic.setImageDrawable(null);
		    
		    
		    // The click listener reads this tag to find the chosen action.
		    view.setTag(act);
		    
		    return view;
		}

		@Override
		public int getViewTypeCount()
		{
			return 1;
		}

		@Override
		public boolean hasStableIds()
		{
		    return false;
		}

		@Override
		public boolean isEmpty()
		{
		    return getCount()==0;
		}

		/**
		 * Observers are dropped, so nothing can tell the ListView that items changed.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer)
		{}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer)
		{}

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
		public View asView()
		{
			// Returns the whole inflated layout, not only the ListView inside it.
			return viewGroup;
		}

		@Override
		public void onReleaseView()
		{
		}

		@Override
		public void onMessage(Message msg)
		{
		}
		
		
	}


}

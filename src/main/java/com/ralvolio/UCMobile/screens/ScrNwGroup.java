/*
 * Shows one group's detail screen: a large header with the group name and member count, above a
 * fixed list of action rows, with the Ui acting as its own list adapter. The constructor builds
 * only the rows that the current settings allow and stores each row's position in an index field.
 * The click listener compares the clicked position against those fields to choose an action. An
 * action either calls rt.umst directly, pushes a dialog or screen onto the UI stack, or waits for
 * a reply message. onMessage handles those replies: it refreshes the header after a rename and
 * opens a map when group locations arrive.
 */
package com.ralvolio.UCMobile.screens;

import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.Timeline;
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.chats.ConversationUiFactory;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageGeoGroup;
import com.ralvolio.UCMobile.messages.MessageGroupRemoved;
import com.ralvolio.UCMobile.messages.MessageGroupRenamed;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCGroup;
import com.ralvolio.UCMobile.ui.UniListItem;

import java.util.ArrayList;
import java.util.Vector;

public class ScrNwGroup extends ScrNw
{
    /**
     * The group this screen shows. The Ui reads its Name, Id and Pinned flag, and uses it as the
     * key into rt.mailboxesInGroups.
     */
    private UCGroup group;
    public ScrNwGroup(Rt _rt, UCGroup _group)
    {
        super(_rt);
        group = _group;
    }

    public UCGroup getGroup() { return group; }

    @Override
    protected IView createView(ActivityMain _activity)
    {
        return new Ui(_activity);
    }

    @Override
    public String title() { return rt.rc.str(R.string.IDS_WORKGROUP); }

    /**
     * Adapter over a fixed set of row views built ahead of time. A row's list position equals its
     * index in cells, so click positions map straight onto the index fields.
     */
    protected class Ui extends UCScreen.Ui implements ListAdapter, Runnable
    {
        private ViewGroup viewGroup;
        private Vector<View> cells;
        private ListView list;
        private UniListItem mbiTop;
        /**
         * Positions of the action rows in cells, or -1 when that row was not created. A click
         * position is never negative, so a -1 field never matches in onItemClick.
         */
        int indexChat, indexWeLinkConf, indexTimeline, indexShowOnMap, indexRename, indexDelete;

        public Ui(ActivityMain _activity)
        {
            super(_activity);
            cells = new Vector<View>(10);
            indexChat = indexWeLinkConf = indexTimeline = indexShowOnMap = indexRename = indexDelete = -1;

            LayoutInflater inf = LayoutInflater.from(activity);
            // Inflated with no parent; asView returns this view as the screen's content.
            viewGroup = (ViewGroup)inf.inflate(R.layout.layout_list, null, false);
            list = (ListView)viewGroup.findViewById(R.id.list);

            RelativeLayout topSection = (RelativeLayout)viewGroup.findViewById(R.id.top_section);
            mbiTop = UniListItem.createLarge(inf);
            topSection.addView(mbiTop);
            topSection.setVisibility(View.VISIBLE);

            mbiTop.setTitle(group.Name);
            mbiTop.setDescription(getDetails());
            mbiTop.setImage(R.drawable.nw_group32);

            // Rows are appended in this order, so their positions depend on the flags. For
            // example, with lantalk off, WeLink on and maps available, chat stays -1, WeLink is 0,
            // timeline is 1 and map is 2. Rename and delete then take 3 and 4, unless the group is
            // pinned.
            if(ScrNwGroup.this.rt.allowLantalk) indexChat = createCell(inf, R.drawable.nw_chat32, rt.rc.str(R.string.IDS_LANTALK));
            if(rt.svcWeLink) indexWeLinkConf = createCell(inf, R.drawable.nw_actions_join, rt.rc.str(R.string.IDS_WELINK_CONF));
            indexTimeline = createCell(inf, R.drawable.nw_timeline32, rt.rc.str(R.string.STR_TIMELINE));
            if(activity.canGooglePlay()) indexShowOnMap = createCell(inf, R.drawable.nw_map32, rt.rc.str(R.string.STR_SHOW_ON_MAP));
            // Pinned groups get no rename or delete rows, so those indexes stay -1 and neither
            // action can be reached from this screen.
            if(!group.Pinned)
            {
                indexRename = createCell(inf, R.drawable.nw_modify32, rt.rc.str(R.string.STR_RENAME));
                indexDelete = createCell(inf, R.drawable.nw_delete32, rt.rc.str(R.string.IDS_DELETE));
            }
            // The adapter is set only after every cell exists. getCount reads cells.size() and no
            // observer is ever notified, so rows added later would not appear.
            list.setAdapter(this);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, final View view, final int i, long l)
                {
                    if(i == indexChat)
                    {
                        ConversationUiFactory.show(group, rt);
                    }
                    else if(i == indexWeLinkConf)
                    {
                        Vector<UCContactRuntime> members = rt.mailboxesInGroups.get(group);
                        // With no member list or zero members, the tap does nothing. With one or
                        // two members, the conference is joined at once. With three or more, a
                        // confirmation dialog comes first, with %n replaced by the count; for
                        // example, 5 members puts "5" into the confirm text.
                        int nmembers = members == null ? 0 : members.size();
                        if(nmembers == 0) return;
                        if(nmembers < 3) rt.umst.UCJoinConference(1, String.valueOf(group.Id));
                        else
                        {
                            ScrNwDialog.Task okTask = new ScrNwDialog.Task(rt.rc.str(R.string.IDS_WELINK_CONF)) {
                                @Override
                                public void run()
                                {
                                    rt.umst.UCJoinConference(1, String.valueOf(group.Id));
                                }
                            };
                            ScrNwDialog.Task cancelTask = new ScrNwDialog.Task(rt.rc.str(R.string.IDS_MNU_CANCEL));
                            ScrNwDialog dlg = ScrNwDialog.createButtons(rt, activity, rt.rc.str(R.string.IDS_WELINK_CONF),
                                rt.rc.str(R.string.IDS_WELINK_CONF_CONFIRM).replace("%n", String.valueOf(nmembers)), okTask, cancelTask);
                            rt.uiStackPush(dlg);
                        }
                    }
                    else if(i == indexTimeline)
                    {
                        // Passes a matcher that selects ScrNwTimeline screens whose sameGroup
                        // accepts this group's Id, before a new timeline is pushed. The new
                        // timeline is filtered to this group and its current member list.
                        rt.uiStackPop(ScrNwTimeline.class, new ISearchMatch<ScrNwTimeline>()
                        {
                            @Override
                            public boolean ucScreenMatch(ScrNwTimeline _t) { return _t.sameGroup(group.Id); }
                        });
                        ScrNwTimeline t = new ScrNwTimeline(rt, Timeline.Filter.createGroup(group.Id, rt.mailboxesInGroups.get(group)));
                        rt.uiStackPush(t, false);
                    }
                    else if(i == indexShowOnMap)
                    {
                        // No map is opened here. The locations come back as a MessageGeoGroup, and
                        // onMessage builds the map screen from it.
                        rt.umst.UCGetGeoGroup(group.Id);
                    }
                    else if(i == indexRename)
                    {
                        final ScrNwDialog s = new ScrNwDialog(rt);
                        s.setTitle(rt.rc.str(R.string.IDS_WORKGROUP_MODIFY));
                        LinearLayout holder = new LinearLayout(activity);
                        holder.setOrientation(LinearLayout.VERTICAL);
                        // 20 dp converted to pixels for the display density. It is used as padding
                        // on every side and as the height of the spacer below the field.
                        int margins = (int) TypedValue
                            .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                                activity.getResources().getDisplayMetrics());
                        holder.setPadding(margins, margins, margins, margins);
                        TextView label = new TextView(activity);
                        label.setText(rt.rc.str(R.string.IDS_NAME));
                        holder.addView(label);
                        final EditText text = new EditText(activity);
                        text.setText(group.Name);
                        holder.addView(text);
                        s.setFocus(text);
                        s.attachKeyboard(text);
                        View space = new View(activity);
                        space.setMinimumHeight(margins);
                        holder.addView(space);
                        Button btnSave = new Button(activity);
                        btnSave.setText(rt.rc.str(R.string.IDS_SAVE));
                        btnSave.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view)
                            {
                                // A blank or whitespace-only name sends nothing, but the dialog
                                // still closes. The header is not changed here; it refreshes only
                                // when a MessageGroupRenamed for this Id arrives.
                                String newName = text.getText().toString().trim();
                                if(newName.length() > 0) rt.umst.UCGroupChangeName(group.Id, newName);
                                s.dismiss();
                            }
                        });
                        holder.addView(btnSave);
                        holder.addView(s.createCancelButton(activity));
                        ScrollView sv = new ScrollView(activity);
                        sv.addView(holder);
                        s.setContentView(sv);
                        rt.uiStackPush(s, true);
                    }
                    else if(i == indexDelete)
                    {
                        ScrNwDialog.Task okTask = new ScrNwDialog.Task(rt.rc.str(R.string.IDS_DELETE)) {
                            @Override
                            public void run()
                            {
                                deleteGroup();
                            }
                        };
                        ScrNwDialog.Task cancelTask = new ScrNwDialog.Task(rt.rc.str(R.string.IDS_MNU_CANCEL));
                        ScrNwDialog dlg = ScrNwDialog.createButtons(rt, activity, group.Name, rt.rc.str(R.string.IDS_GRP_DELETE_CONFIRM),
                            okTask, cancelTask);
                        rt.uiStackPush(dlg);
                    }
                }
            });
        }

        /**
         * Runs only from the OK task of the delete confirmation. It removes the group from
         * rt.groups, asks umst to delete it, and broadcasts MessageGroupRemoved so that listeners
         * such as the groups list refresh. Then it pops this screen.
         */
        private void deleteGroup()
        {
            rt.groups.remove(group);
            rt.umst.UCGroupDelete(group.Id);
            rt.uiStackSendMessage(new MessageGroupRemoved(group.Id));
            rt.uiStackPop(ScrNwGroup.this);
        }

        /**
         * Builds the header subtitle by replacing %n in the member-count string with the size of
         * the group's member list. It uses 0 when the group has no entry in rt.mailboxesInGroups.
         */
        private String getDetails()
        {
            Vector<UCContactRuntime> members = rt.mailboxesInGroups.get(group);
            int nmembers = members == null ? 0 : members.size();
            return rt.rc.str(R.string.STR_N_MEMBERS).replace("%n", String.valueOf(nmembers));
        }

        /**
         * Inflates one row, fills in its label and icon, appends it to cells and returns its
         * position. That position is the new last index, so the first call returns 0 and the next
         * returns 1.
         */
        private int createCell(LayoutInflater _inf, int imgId, String name)
        {
            View cell = _inf.inflate(R.layout.simple_list_item, null, false);
            TextView lblText = (TextView)cell.findViewById(R.id.description);
            lblText.setText(name);
            ImageView img = (ImageView)cell.findViewById(R.id.picture);
            img.setImageResource(imgId);
            cells.add(cell);
            return cells.size() - 1;
        }

        @Override
        public View asView() { return viewGroup; }

        @Override
        public void onReleaseView() { }

        @Override
        public void onMessage(Message _m)
        {
            if(_m instanceof MessageGroupRenamed)
            {
                // Renames of other groups are ignored. For this group, the header refresh is
                // posted through runOnUiThread, with this Ui as the Runnable.
                if(((MessageGroupRenamed)_m).groupId == group.Id) activity.runOnUiThread(this);
            }
            else if(_m instanceof MessageGeoGroup)
            {
                MessageGeoGroup mm = (MessageGeoGroup)_m;
                if(mm.groupId == group.Id)
                {
                    // A map point is built only for an entry without an error whose mailbox Id
                    // resolves to a known contact. Every other entry is skipped.
                    ArrayList<ScrNwMap.Item> points = new ArrayList<ScrNwMap.Item>(mm.mailboxes.size());
                    for(int i = 0; i < mm.mailboxes.size(); i++)
                    {
                        MessageGeoGroup.Mbx mbx = mm.mailboxes.get(i);
                        if(mbx.error == false)
                        {
                            UCContactRuntime contact = rt.getMailboxById(mbx.mailboxId);
                            if(contact != null)
                            {
                                ScrNwMap.Item item = new ScrNwMap.Item();
                                item.latitude = mbx.latitude;
                                item.longitude = mbx.longitude;
                                item.accuracy = mbx.accuracy;
                                item.title = contact.toString();
                                item.snippet = ScrNwMap.Item.getTimeDescription(rc, mbx.timestamp);
                                item.mailboxId = contact.MailboxID;
                                points.add(item);
                            }
                        }
                    }
                    // When no point remains, a toast shows the geo error string instead of opening
                    // an empty map.
                    if(points.size() > 0)
                    {
                        ScrNwMap ui = new ScrNwMap(rt, points, group.Name);
                        rt.uiStackPush(ui);
                    } else rt.ntf().showToast(false, rt.rc.str(R.string.STR_MBX_GEO_ERR), R.drawable.nw_map32);
                }
            }
        }

        @Override
        public void run()
        {
            mbiTop.setTitle(group.Name);
            mbiTop.setDescription(getDetails());
        }

        @Override
        public boolean isEmpty() { return false; }

        @Override
        public boolean areAllItemsEnabled() { return true; }

        @Override
        public boolean isEnabled(int i) { return true; }

        /**
         * No observers are kept, because the row set never changes after construction.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) { }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) { }

        @Override
        public int getCount() { return cells.size(); }

        @Override
        public Object getItem(int i) { return cells.get(i); }

        /**
         * Ids are plain positions, and hasStableIds below reports false.
         */
        @Override
        public long getItemId(int i) { return i; }

        @Override
        public boolean hasStableIds() { return false; }

        /**
         * Returns the stored row and ignores the recycled view, since each position has exactly
         * one prebuilt view.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) { return cells.get(i); }

        @Override
        public int getItemViewType(int i) { return 0; }

        @Override
        public int getViewTypeCount() { return 1; }
    }
}

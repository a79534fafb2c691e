/*
 * Shows the configured location definitions as a list, followed by an "add location" row and a row
 * for being outside every location. Ui serves as both the list view and its own adapter: getView
 * builds the rows, and the cells map keeps each location row so later GPS messages can highlight
 * it or fill in its details. Incoming messages move the match highlight, refresh verbose details
 * on a new fix, rebuild the rows when definitions change, and close the screen when positioning is
 * turned off. The option menu opens a map, positioning settings, add-location, a verbosity toggle
 * and, with testing extensions, a log screen.
 */
package com.ralvolio.UCMobile;

import android.database.DataSetObserver;
import android.location.Location;
import android.location.LocationManager;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageGpsLocationControl;
import com.ralvolio.UCMobile.messages.MessageGpsMatch;
import com.ralvolio.UCMobile.messages.MessageGpsNewFix;
import com.ralvolio.UCMobile.messages.MessageLocationDefinitionUpdate;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.screens.ScrNwMap;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class ScrLocationServices extends UCScreen {

    public ScrLocationServices(Rt rt) { super(rt); }
    protected IView createView(ActivityMain activity) {return new ScrLocationServices.Ui(activity);}
    public String title() {return rt.rc.str(R.string.ANDROID_STR_LOCATION_SVC);}

    /**
     * One list row: an icon on the left and a right-hand column with the main text and an optional
     * smaller detail line below it. The tag holds the row's location definition; it is null for
     * the add-location row.
     */
    class CellLocation extends LinearLayout {
        public CellLocation(ActivityMain activity, int imageRes, String text, Cfg.LocationDefinition location) {
            super(activity);
            this.activity = activity;

            // The tag is how getLocation and onItemClick get the definition back from a row view.
            setTag(location);
            this.setOrientation(LinearLayout.HORIZONTAL);
            this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            this.setMinimumHeight(55);

            imageview = new ImageViewExt(this.activity);
            this.addView(imageview);
            imageview.setImageResource(imageRes);
            imageview.setPadding(20, 20, 20, 20);

            // Wrapper LinearLayout container to hold one or two text views
            layoutRight = new LinearLayout(this.activity);
            this.addView(layoutRight);
            layoutRight.setOrientation(LinearLayout.VERTICAL);
            layoutRight.setPadding(10, 0, 0, 0);
            // -1 is MATCH_PARENT, so the text column fills the width and height left beside the
            // icon.
            layoutRight.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));

            textview = new TextView(this.activity);
            layoutRight.addView(textview);
            textview.setText(text);
            textview.setTextSize(18);
            textview.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            // Keeps the primary view's layout params as first added, so switchDebugInt can restore
            // them when the detail line shares the column.
            paramsInitial = textview.getLayoutParams();

            // Created here but attached to the column only while verbose mode is on;
            // switchDebugInt handles that.
            textviewSecondary = new TextView(this.activity);
            textviewSecondary.setTextSize(14);

            // force is true so the primary view's params are set even when nothing is attached or
            // removed. In brief mode the detail view was never attached, so only force makes the
            // primary text stretch.
            switchDebugInt(true);
        }

        public Cfg.LocationDefinition getLocation() {
            return (Cfg.LocationDefinition) getTag();
        }

        /**
         * A textColorDefault of 0 means the original color has not been captured yet. The first
         * highlight captures it before applying the fixed highlight color. Clearing a row that was
         * never highlighted leaves its color unchanged.
         */
        public void highlight(boolean set) {
            if (set) {
                if (textColorDefault == 0) {
                    this.textColorDefault = textview.getCurrentTextColor();
                }
                textview.setTextColor(-15658497);
            } else if (textColorDefault != 0) {
                textview.setTextColor(textColorDefault);
            }
        }

        public void switchDebug() {
            switchDebugInt(false);
        }

        /**
         * Brings the row in line with rt.cfg.gpsVerbose by attaching or removing the detail view.
         * The primary view's params are reset only when that attach state changed or force is set:
         * the initial params when two lines share the column, a full stretch when it is alone.
         */
        private void switchDebugInt(boolean force) {
            if (rt.cfg.gpsVerbose) {
                if (layoutRight.indexOfChild(textviewSecondary) == -1) {
                    layoutRight.addView(textviewSecondary);
                    force = true;
                }
                if (force) {
                    textview.setLayoutParams(paramsInitial);
                }
                // A taller minimum height leaves room for the second line.
                setMinimumHeight(68);
            } else {
                if (layoutRight.indexOfChild(textviewSecondary) != -1) {
                    layoutRight.removeView(textviewSecondary);
                    force = true;
                }
                if (force) {
                    // Stretch primary text view
                    textview.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
                }
                setMinimumHeight(55);
            }
        }

        public void setText(String text) {
            textview.setText(text);
        }

        public void setDetails(String details) {
            textviewSecondary.setText(details);
        }

        private ActivityMain activity;
        private ImageViewExt imageview;
        private LinearLayout layoutRight;
        private TextView textview;
        private TextView textviewSecondary = null;
        private ViewGroup.LayoutParams paramsInitial;
        /**
         * 0 is the "not captured" marker used by highlight.
         */
        private int textColorDefault = 0;
    }

    /**
     * Reports getCount as locations + 2, in the order: location rows, then the add row, then the
     * outside row.
     */
    class Ui extends ScrListView implements ListAdapter, AdapterView.OnItemClickListener {

        public Ui(ActivityMain activity) {
            super(activity);
            this.setOnItemClickListener(this);
            setAdapter(this);
        }

        /**
         * locationUndefined maps to the outside row, and every other definition is looked up in
         * cells. A definition that has no row yet is skipped. A null definition makes
         * Hashtable.get throw, and the empty catch turns that into no change.
         */
        private void highlightCell(boolean set, Cfg.LocationDefinition location) {
            try {
                CellLocation cell;
                if (location == rt.cfg.locationUndefined) {
                    cell = cellLocationOther;
                } else {
                    cell = cells.get(location);
                }
                if (cell != null) {
                    cell.highlight(set);
                }
            } catch (Exception ex) {
            }
        }
        public void onMessage(Message msg) {
            super.onMessage(msg);
            // Stops here if the base screen already consumed the message.
            if (msg.handled) return;

            if (msg instanceof MessageGpsMatch) {
                final MessageGpsMatch msgGpsMatch = (MessageGpsMatch) msg;
                // Row views are changed on the UI thread. The previous match is cleared before the
                // new one is set, so if both are the same definition the row ends up highlighted.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        highlightCell(false, msgGpsMatch.previous);
                        highlightCell(true, msgGpsMatch.current);
                    }
                });
            } else if (msg instanceof MessageScreenShown) {
                // Each entry is a pair of definitions reported as intersecting for the network
                // provider. They are listed in one toast, one quoted pair per line, followed by
                // the fix-required text.
                Vector<Cfg.LocationDefinition[]> intersections = rt.cfg.getLocationIntersections(
                        LocationManager.NETWORK_PROVIDER);
                if ((intersections != null) && (intersections.size() > 0)) {
                    String strAnd = rt.rc.str(R.string.IDS_POSITIONING_INTERSECTION_AND);
                    StringBuilder sb = new StringBuilder();
                    sb.append(rt.rc.str(R.string.IDS_POSITIONING_INTERSECTIONS_LIST)).append('\n');
                    for (Cfg.LocationDefinition[] vinter : intersections) {
                        // An entry that can't be read is skipped, and the other pairs are still
                        // listed.
                        try {
                            sb.append(" \"");
                            sb.append(vinter[0].name);
                            sb.append("\" ").append(strAnd).append(" \"");
                            sb.append(vinter[1].name);
                            sb.append("\"\n");
                        } catch (Exception ex) {
                        }
                    }
                    sb.append(rt.rc.str(R.string.IDS_POSITIONING_INTERSECTIONS_FIX_REQ));
                    rt.ntf().showToast(false, sb.toString(), R.drawable.nw_events32);
                }

            } else if (msg instanceof MessageLocationDefinitionUpdate) {
                // Setting the adapter again makes the list ask getView for all rows.
                // registerDataSetObserver does nothing, so change notifications would not reach
                // the list.
                setAdapter(this);

            } else if (msg instanceof MessageGpsNewFix) {
                updateGpsVerboseInfo();

            } else if (msg instanceof MessageGpsLocationControl) {
                // Only a switch to positioning off closes the screen. Turning it on is ignored
                // here.
                if (!rt.cfg.gps) {
                    // Positioning turned off: leave this screen
                    rt.uiStackPop(ScrLocationServices.this);
                }
            } else if (msg instanceof MessageOptionMenu) {
                final MessageOptionMenu msgOptionMenu = (MessageOptionMenu) msg;
                MenuItem mi;
                // The map entry appears only when Google Play is usable and at least one location
                // exists to plot.
                if (activity.canGooglePlay() && rt.cfg.locations.size() > 0) {
                    mi = msgOptionMenu.menu.add(rt.rc.str(R.string.STR_SHOW_ON_MAP));
                    mi.setIcon(R.drawable.nw_map32);
                    mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            // Copies each definition's coordinates, accuracy, distance and name
                            // into map items at click time, so the map shows the list as it is at
                            // that moment.
                            ArrayList<ScrNwMap.Item> items = new ArrayList<ScrNwMap.Item>(
                                    rt.cfg.locations.size());
                            for (int i = 0; i < rt.cfg.locations.size(); ++i) {
                                Cfg.LocationDefinition l = rt.cfg.locations.get(i);
                                ScrNwMap.Item item2 = new ScrNwMap.Item();
                                item2.latitude = l.latitude;
                                item2.longitude = l.longitude;
                                item2.accuracy = l.accuracy;
                                item2.distance = l.distance;
                                item2.title = l.name;
                                item2.picList = R.drawable.nw_map32;
                                items.add(item2);
                            }
                            rt.uiStackPush(new ScrNwMap(rt, items, ScrLocationServices.this.title()));
                            return true;
                        }
                    });
                }

                mi = msgOptionMenu.menu.add(rt.rc.str(R.string.IDS_SETTINGS));
                mi.setIcon(R.drawable.compass);
                mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        showPositioningCfg();
                        return true;
                    }
                });

                mi = msgOptionMenu.menu.add(rt.rc.str(R.string.IDS_POSITIONING_ADD_LOCATION));
                mi.setIcon(R.drawable.environment_add);
                mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        addLocation();
                        return true;
                    }
                });

                // The label names the mode the toggle switches to: "verbose" while brief, "brief"
                // while verbose.
                int idDetails = R.string.IDS_VERBOSE;
                int iconDetails = R.drawable.earth_view;
                if (rt.cfg.gpsVerbose) {
                    idDetails = R.string.IDS_BRIEF;
                    iconDetails = R.drawable.earth;
                }
                mi = msgOptionMenu.menu.add(rt.rc.str(idDetails));
                mi.setIcon(iconDetails);
                mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switchGpsVerbosity();
                        return true;
                    }
                });

                if (rt.cfg.testingExtensions()) {
                    mi = msgOptionMenu.menu.add("Logs");
                    mi.setIcon(R.drawable.scroll);
                    mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            showLogs();
                            return true;
                        }
                    });
                }
            }
        }
        /**
         * These two rows are created on first use and then reused by every later getView call,
         * unlike location rows, which are rebuilt each time.
         */
        private CellLocation cellAddLocation = null;
        private CellLocation cellLocationOther = null;

        /**
         * Maps each definition, by the definition's equals and hashCode, to the row most recently
         * built for it. getView overwrites the entry on each rebuild.
         */
        private Hashtable<Cfg.LocationDefinition, CellLocation> cells
                = new Hashtable<Cfg.LocationDefinition, CellLocation>();

        /**
         * Asks positioning services for a fresh fix and shows a failure toast if none comes back.
         * Otherwise it builds a definition from the fix and numbers its name after the current
         * count: with 3 locations, "%s" becomes "4".
         */
        private void addLocation() {
            Location loc = rt.positioningServices.refresh();
            if (loc == null) {
                rt.ntf().showToast(false,
                        rt.rc.str(R.string.ANDROID_STR_LOCATION_FAILURE_EXT),
                        R.drawable.nw_delete32);
            } else {

                Cfg.LocationDefinition location = new Cfg.LocationDefinition(loc);
                location.name = rt.rc.str(R.string.ANDROID_STR_LOCATION_NO).replace("%s",
                        Integer.toString(rt.cfg.locations.size() + 1));
                // The definition is added to the config before the edit screen opens, so the
                // editor works on an entry already in the list.
                rt.cfg.locations.add(location);
                rt.uiStackPush(new ScrLocationServicesEdit(rt, location), true);
            }
        }

        private void showPositioningCfg() {
            rt.uiStackPush(new ScrSettings(rt,
                    ScrSettings.SettingsSet.Flag_Positioning), true);
        }

        private void showLogs() {
            rt.uiStackPush(new ScrLocationServicesLog(rt), true);
        }

        /**
         * Flips verbosity, saves it, then rebuilds the rows so each one picks up the new mode.
         */
        private void switchGpsVerbosity() {
            rt.cfg.gpsVerbose = !rt.cfg.gpsVerbose;
            rt.cfg.save();
            setAdapter(this);
        }

        public boolean areAllItemsEnabled(){return true;}
        public boolean isEnabled(int position) {return true;}
        /**
         * The 2 extra rows are the add row and the outside row.
         */
        public int getCount() {
            return rt.cfg.locations.size() + 2;
        }
        public Object getItem(int position) {return null;}
        /**
         * Ids are just positions, and hasStableIds below reports them as unstable.
         */
        public long getItemId(int position){return position;}
        public boolean hasStableIds() {return false;}
        /**
         * Never empty, because the two fixed rows are always present.
         */
        public boolean isEmpty(){return false;}

        /**
         * Runs only in verbose mode. Each location row's detail line is described against the last
         * reported fix, and that fix is null if fetching it throws. The per-row catch keeps one
         * failing row from stopping the rest. The outer catch covers the add row not existing yet.
         */
        private void updateGpsVerboseInfo() {
            try {
                if (!rt.cfg.gpsVerbose) return;
                Location loc;
                try {
                    loc = rt.positioningServices.getLastReported();
                } catch (Exception ex) {
                    loc = null;
                }
                for (int i = 0; i < rt.cfg.locations.size(); ++i) {
                    try {
                        Cfg.LocationDefinition location = rt.cfg.locations.elementAt(i);
                        CellLocation cell = cells.get(location);
                        if (cell != null) {
                            cell.setDetails(location.locationDescription(loc));
                        }
                    } catch (Exception ex) {
                        // Ignore
                    }
                }
                // The add row shows a description of the fix itself rather than of a location.
                cellAddLocation.setDetails(Cfg.LocationDefinition.fixDescription(loc));
            } catch (Exception ex) {
                // Ignore
            }
        }

        public void registerDataSetObserver(DataSetObserver dataSetObserver) {}
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {}
        /**
         * convertView is not used. Location rows are always built new and replace the older entry
         * in cells. With 3 locations, positions 0–2 are locations, 3 is the add row and 4 is the
         * outside row.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (position < rt.cfg.locations.size()) {
                Cfg.LocationDefinition location = rt.cfg.locations.elementAt(position);
                CellLocation cell = new CellLocation(activity, R.drawable.nw_map32, location.name,
                        location);
                // Compares by reference against the last GPS match to decide the highlight.
                cell.highlight(location == rt.gpsLastMatch());
                cells.put(location, cell);
                if (rt.cfg.gpsVerbose) {
                    cell.setDetails(location.locationDescription(rt.positioningServices.getLastReported()));
                }
                return cell;
            }

            // Shifts the position past the location rows, so 0 now means the add row and anything
            // else means the outside row.
            position -= rt.cfg.locations.size();
            if (position == 0) {
                if (cellAddLocation == null) {
                    cellAddLocation = new CellLocation(activity, R.drawable.nw_map32,
                            rt.rc.str(R.string.IDS_POSITIONING_ADD_LOCATION), null);
                }
                // The reused row may have been built under the other verbosity, so it is synced
                // here.
                cellAddLocation.switchDebug();
                if (rt.cfg.gpsVerbose) {
                    Location loc = rt.positioningServices.getLastReported();
                    cellAddLocation.setDetails(Cfg.LocationDefinition.fixDescription(loc));
                }
                return cellAddLocation;
            }

            if (cellLocationOther == null) {
                cellLocationOther = new CellLocation(activity, R.drawable.nw_map32,
                        rt.rc.str(R.string.IDS_GPS_LOC_OUTSIDE), rt.cfg.locationUndefined);
            }
            // The outside row is highlighted when the last match is the undefined location.
            cellLocationOther.highlight(rt.cfg.locationUndefined == rt.gpsLastMatch());
            cellLocationOther.switchDebug();
            return cellLocationOther;
        }

        /**
         * The add row starts adding a location. Any other row, including the outside row, opens
         * the editor for the definition in its tag.
         */
        public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
            rememberPressed(v);
            if (v == cellAddLocation) {
                addLocation();
            } else {
                Cfg.LocationDefinition location = (Cfg.LocationDefinition) v.getTag();
                rt.uiStackPush(new ScrLocationServicesEdit(rt, location), true);
            }
        }
        /**
         * All rows share one view type.
         */
        public int getItemViewType(int position) {return 0;}
        public int getViewTypeCount(){return 1;}
    }
}

/*
 * Shows a list of located items as markers and circles on a Google map, with a drawer list of the
 * same items that is kept sorted by distance from the map centre. The Ui constructor inflates the
 * layout, starts the MapView and requests the map asynchronously. Once the map is ready, mapWorks
 * builds the markers, circles, list adapter and listeners. Map and list share the items list: each
 * camera change recomputes every item's distance from the camera target, sorts the list in place
 * and notifies the adapter through a shared DataSetObservable. Releasing the view pauses and
 * destroys the MapView.
 */
package com.ralvolio.UCMobile.screens;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.UCMobileRC;
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ui.UniListItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class ScrNwMap extends ScrNw {

	/**
	 * Stored by reference and sorted in place on every camera change, so the list passed to the
	 * constructor is reordered too; when null, mapWorks fills it with sample data.
	 */
	private ArrayList<Item> items;
	private String			title;
	public static final String PARCEL = "items";

	public ScrNwMap(Rt rt, ArrayList<Item> items, String title) {
		super(rt);
		this.items = items;
		this.title = title;
	}

	@Override
	protected UCScreen.IView createView(ActivityMain activity) {
		return new Ui(activity);
	}

	@Override
	public String title() {
		return title;
	}

	@Override
	protected void onRemove() {
		releaseView();
		super.onRemove();
	}

	protected class Ui extends UCScreen.Ui {

		/**
		 * True only when the default locale's country is "us"; it selects the mile label and the
		 * 1609.344 m divisor in list rows.
		 */
		private boolean							imperial			= false;
		private final DataSetObservable			dataSetObservable	= new DataSetObservable();
		/**
		 * Reused for each distanceTo call in the camera listener, so no Location objects are
		 * allocated per item per camera move.
		 */
		private Location						locCache1			= new Location("x");
		private Location						locCache2			= new Location("x");
		/**
		 * Bounds of all items when there are several; applied on the first camera change and then
		 * cleared, because a bounds update with padding needs the map to have been laid out.
		 */
		private LatLngBounds					rectInitial			= null;
		private Handler							handler				= new Handler();

		private ListView						list				= null;
		private DrawerLayout					drawerLayout		= null;
		private View							outer				= null;
		private MapView							mapview				= null;
		private GoogleMap						map					= null;

		protected Ui(ActivityMain activity) {
			super(activity);
			MapsInitializer.initialize(activity);
			LayoutInflater inflater = LayoutInflater.from(activity);
			Locale locale = Locale.getDefault();
			imperial = locale.getCountry().toLowerCase(locale).equals("us");
			outer = inflater.inflate(R.layout.layout_map_view, null, false);
			drawerLayout = (DrawerLayout) outer
					.findViewById(R.id.drawer_layout);
			list = (ListView) outer.findViewById(R.id.list);
			mapview = (MapView) outer.findViewById(R.id.map);
			// The MapView needs its lifecycle calls forwarded; onCreate and onResume are issued
			// here at once, and clearView later issues onPause and onDestroy.
			mapview.onCreate(new Bundle());
			mapview.onResume();
			// The map arrives later, so map stays null until then and all map-dependent setup
			// waits in mapWorks.
			mapview.getMapAsync(new OnMapReadyCallback() {

				@Override
				public void onMapReady(GoogleMap theMap) {
					map = theMap;
					mapWorks();
				}
			});
		}

		private void mapWorks() {
			map.setMyLocationEnabled(false);
			// Sample items when none were passed in
			if (items == null) {
				items = new ArrayList<Item>();
				for (int i = 0; i < 10; ++i) {
					Item it = new Item();
					it.latitude = 60. + 0.1 * i;
					it.longitude = 30. + 0.05 * i;
					if (i % 3 == 0) {
						it.accuracy = 10f + 2f * i;
					}
					if (i % 2 == 0) {
						it.distance = 40f + 3f * i;
					}
					it.title = "Test " + i;
					it.snippet = String.valueOf(i);
					items.add(it);
				}
			}
			if (items == null)
				return;
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			LatLng last = null;
			int setCount = 0;
			int itemIndex = 0;
			// Custom bitmap icons are used only for fewer than three items; with three or more,
			// every marker is a default pin tinted from the palette.
			boolean bmps = items.size() < 3;
			for (int i = 0; i < items.size(); i++) {
				CircleOptions circleusers = null;
				CircleOptions circledistanceaccuracy = null;
				Item it = items.get(i);
				setCount++;
				LatLng location = new LatLng(it.latitude, it.longitude);
				last = location;
				builder.include(location);
				// Red circle of radius accuracy; green circle of radius distance plus accuracy.
				// For sample item 0 (accuracy 10, distance 40) that gives a 10 m red circle inside
				// a 50 m green one.
				if (it.accuracy > 0) {
					circleusers = createCircleOptions(location, it.accuracy,
							0x70FF0000);
				}
				if (it.distance > 0) {
					double radius = it.distance;
					if (it.accuracy > 0) {
						radius += it.accuracy;
					}
					circledistanceaccuracy = createCircleOptions(location,
							radius, 0x7000FF00);
				}
				MarkerOptions marker = new MarkerOptions().title(it.title)
						.snippet(it.snippet).position(location);
				// The item's own colour wins; otherwise the palette colour at the current cycling
				// index is used.
				it.intColor = it.colorMarker != 0 ? it.colorMarker
						: com.ralvolio.UCMobile.ui.Ui.colorsSimple[itemIndex];
				// Only items tied to a mailbox ask for an image; the others get the tinted
				// fallback below.
				if (it.mailboxId != 0) {
					it.intBmp = Rt.rt.getImage(
							1,
							String.valueOf(it.mailboxId), it.title, 3, false,
							null, null, null);
				}
				if (bmps && it.intBmp != null) {
					marker.icon(BitmapDescriptorFactory.fromBitmap(it.intBmp))
							.anchor(0.5f, 0.5f);
				} else {
					marker.icon(BitmapDescriptorFactory
							.defaultMarker(com.ralvolio.UCMobile.ui.Ui.colors[itemIndex]));
				}
				// Fallback image: the people icon tinted with the item's colour, so list rows
				// still match their pins.
				if (it.intBmp == null) {
					it.intBmp = adjustColor(
							BitmapFactory.decodeResource(
									activity.getResources(),
									R.drawable.nw_people32), it.intColor);
				}
				it.intPoint = location;
				// The marker id is kept so info-window clicks can be matched back to their item.
				it.intMarker = map.addMarker(marker).getId();
				// The green circle is added before the red one, so the smaller red circle is drawn
				// on top.
				if (circledistanceaccuracy != null)
					map.addCircle(circledistanceaccuracy);
				if (circleusers != null)
					map.addCircle(circleusers);
				++itemIndex;
				// The palette index wraps at the length of colors, so colours repeat after that
				// many items.
				if (itemIndex >= com.ralvolio.UCMobile.ui.Ui.colors.length)
					itemIndex = 0;
			}
			if (setCount > 0) {

				map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

					@Override
					public void onInfoWindowClick(Marker marker) {
						String id = marker.getId();
						if (id == null) {
							return;
						}
						// Every item whose marker id matches and whose mailbox is found pushes a
						// mailbox screen.
						for (int i = 0; i < items.size(); ++i) {
							Item item = items.get(i);
							if (id.equals(item.intMarker)) {
								UCContactRuntime cr = rt.getMailboxById(item.mailboxId);
								if (cr!=null)
									rt.uiStackPush(new ScrNwMailbox(rt, cr));
							}
						}
					}
				});

				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapter, View view,
							int position, long id) {
						// The row's tag is the Item set in getView.
						final LatLng location = ((Item) view.getTag()).intPoint;
						list.setSelectionAfterHeaderView();
						drawerLayout.closeDrawer(list);
						// The camera jumps to zoom 9 on the item 100 ms after the drawer is told
						// to close.
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								map.moveCamera(CameraUpdateFactory
										.newLatLngZoom(location, 9f));
							}
						}, 100);
					}
				});
				final boolean canUseBitmaps = bmps;
				list.setAdapter(new ListAdapter() {

					@Override
					public int getCount() {
						return items.size();
					}

					@Override
					public Object getItem(int position) {
						return items.get(position);
					}

					@Override
					public long getItemId(int position) {
						// Ids come from hashCode and may change, which is why hasStableIds returns
						// false.
						return getItem(position).hashCode();
					}

					@Override
					public int getItemViewType(int position) {
						return 0;
					}

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						Item item = items.get(position);
						// A recycled row is reused only when bitmaps are in use or the item has a
						// colour; otherwise a fresh row is built.
						UniListItem ret = UniListItem.recreate((canUseBitmaps||item.intColor!=0) ? convertView : null, activity);
						// Item colour is applied to the title only in pin mode; with bitmap icons,
						// or with no colour, the title is white.
						if (!canUseBitmaps && item.intColor!=0) {
							ret.setTitleColor(item.intColor);
						}
						else {
							ret.setTitleColor(Color.WHITE);
						}
						// intDistance starts at -1, so rows show no distance until the first
						// camera change computes it.
						boolean big = item.intDistance >= 0;
						if (big) {
							StringBuilder sbl = new StringBuilder();
							String dst = Rt.rt == null || Rt.rt.rc == null ? (imperial ? "mi" : "km")
									: Rt.rt.rc
											.str(imperial ? R.string.IDS_GPS_DISTANCE_MI
													: R.string.IDS_GPS_DISTANCE_KM);

							// Rounds half up: 2500 m gives 2.5 + 0.5 = 3, so "(3km) "; in imperial
							// units 2500 / 1609.344 is about 1.55, which rounds to 2.
							long dstVal = (long) (item.intDistance
									/ (imperial ? 1609.344f : 1000f) + 0.5f);
							sbl.append('(').append(dstVal).append(dst)
									.append(") ");
							String s = sbl.toString();
							ret.setDescription(s);

						}
						ret.setTitle(item.title);
						// Image preference: the caller's picList, then intBmp, then the plain
						// people icon.
						if (item.picList != null) {
							ret.setImage(item.picList);
						} else if (item.intBmp != null) {
							ret.setImage(item.intBmp);
						} else {
							ret.setImage(R.drawable.nw_people32);
						}
						ret.setTag(item);
						return ret;
					}

					@Override
					public int getViewTypeCount() {
						return 1;
					}

					@Override
					public boolean hasStableIds() {
						return false;
					}

					@Override
					public boolean isEmpty() {
						return getCount() == 0;
					}

					@Override
					public void registerDataSetObserver(DataSetObserver observer) {
						// The camera listener calls notifyChanged on this observable, which
						// refreshes the list after each re-sort.
						dataSetObservable.registerObserver(observer);
					}

					@Override
					public void unregisterDataSetObserver(
							DataSetObserver observer) {
						dataSetObservable.unregisterObserver(observer);
					}

					@Override
					public boolean areAllItemsEnabled() {
						return true;
					}

					@Override
					public boolean isEnabled(int position) {
						return true;
					}
				});
			}

			map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

				@Override
				public void onCameraChange(CameraPosition position) {
					// The deferred bounds are applied once; clearing them keeps later camera moves
					// from snapping back.
					if (rectInitial != null) {
						map.moveCamera(CameraUpdateFactory
								.newLatLngBounds(rectInitial, 30));
						rectInitial = null;
					}
					LatLng camera = map.getCameraPosition().target;
					locCache1.setLatitude(camera.latitude);
					locCache1.setLongitude(camera.longitude);
					for (int i = 0; i < items.size(); ++i) {
						Item item = items.get(i);
						locCache2.setLatitude(item.latitude);
						locCache2.setLongitude(item.longitude);
						// Straight-line distance in metres from the item to the camera target.
						item.intDistance = locCache2.distanceTo(locCache1);
					}
					// Ascending order, so the item nearest the map centre is listed first.
					Collections.sort(items, comparatorDistance);
					dataSetObservable.notifyChanged();
				}
			});

			// One item gets a fixed zoom of 9; several get the deferred bounds fit; with none, the
			// camera is left alone.
			if (setCount == 1) {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(last, 9f));
			} else if (setCount > 1) {
				rectInitial = builder.build();
			}
			// The drawer starts closed so the map is visible first.
			if (drawerLayout != null && list != null)
				drawerLayout.closeDrawer(list);
		}

		/**
		 * Fill only: the stroke is transparent and zero wide.
		 */
		private CircleOptions createCircleOptions(LatLng location,
				double radius, int color) {
			CircleOptions ret = new CircleOptions();
			ret.center(location);
			ret.radius(radius);
			ret.fillColor(color);
			ret.strokeColor(Color.TRANSPARENT);
			ret.strokeWidth(0);
			return ret;
		}

		private void clearView() {
			// The null check makes repeated release calls harmless once the MapView is destroyed.
			if (mapview != null) {
				mapview.onPause();
				mapview.onDestroy();
				mapview = null;
			}
		}

		@Override
		public void onReleaseView() {
			clearView();
			super.onReleaseView();
		}

		/**
		 * Tints a bitmap by scaling each RGB channel by the selected colour's component over 255.
		 * For example, colour (255,128,0) keeps red, halves green and removes blue. The RGB_565
		 * result has no alpha channel.
		 */
		public Bitmap adjustColor(Bitmap avatar, int colorSelection) {
			int height = avatar.getHeight();

			Bitmap mutableBitmap = Bitmap.createBitmap(avatar.getWidth(),
					height, Bitmap.Config.RGB_565);

			Canvas c = new Canvas(mutableBitmap);
			Paint pnt = new Paint();
			ColorMatrix colorMatrix = new ColorMatrix();
			colorMatrix.setScale(Color.red(colorSelection) / (float) 255,
					Color.green(colorSelection) / (float) 255,
					Color.blue(colorSelection) / (float) 255,
					1f);
			pnt.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
			c.drawBitmap(avatar, 0, 0, pnt);
			return mutableBitmap;
		}

		@Override
		public View asView() {
			return outer;
		}

		@Override
		public void onMessage(Message msg) {
			// Low-memory messages are passed to the MapView; option-menu messages close an open
			// drawer and add an item that toggles it.
			if (msg == Message.messageLowMemory) {
				if (mapview != null) {
					mapview.onLowMemory();
				}
			} else if (msg instanceof MessageOptionMenu) {
				MessageOptionMenu optionsMenu = (MessageOptionMenu) msg;
				if (drawerLayout != null && list != null
						&& drawerLayout.isDrawerOpen(list)) {
					drawerLayout.closeDrawer(list);
				}
				optionsMenu.menu
						.add(rt.rc.str(R.string.IDS_MNU_ITM_DETAILS))
						.setIcon(R.drawable.nw_map32)
						.setOnMenuItemClickListener(
								new MenuItem.OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(MenuItem md) {
										if (drawerLayout != null
												&& list != null) {
											if (drawerLayout.isDrawerOpen(list)) {
												drawerLayout.closeDrawer(list);
											} else {
												drawerLayout.openDrawer(list);
											}
										}
										return true;
									}
								});
			}
		}
	}

	/**
	 * Public fields are set by the caller. The int-prefixed fields are filled by mapWorks and the
	 * camera listener. A distance or accuracy of zero or less draws no circle.
	 */
	public static class Item {
		public String title = "";
		public String snippet = "";
		public double latitude = 0;
		public double longitude = 0;
		public float distance = 0;
		public float accuracy = 0;
		public long mailboxId = 0;
		public int colorMarker = 0;
		public Object picList = null;
		public Bitmap intBmp = null;
		public LatLng intPoint = null;
		public String intMarker = null;
		public int intColor = 0;
		public float intDistance = -1;

		/**
		 * Returns an empty string for null or epoch-zero dates; today's dates use formatDate,
		 * other dates use formatSimpleDate.
		 */
		public static String getTimeDescription(UCMobileRC rc, Date date) {
			if (date == null || date.getTime() == 0L)
				return "";
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			return Rt.today(cal) ? Rt.formatDate(rc, cal, true, false)
					: Rt.formatSimpleDate(rc, cal, false, true);
		}
	}

	/**
	 * Orders items by ascending intDistance; Float.compare gives a consistent total order, with
	 * NaN sorted last.
	 */
	private Comparator<Item> comparatorDistance = new Comparator<Item>() {
		@Override
		public int compare(Item lhs, Item rhs) {
			return Float.compare(((Item) lhs).intDistance,
					((Item) rhs).intDistance);
		}
	};

}

package com.ralvolio.UCMobile;

import android.app.Activity;
import android.view.View;

import com.ralvolio.UCMobile.messages.Message;

/**
 * A screen owns at most one view, tied to the activity it was built for.
 */
abstract public class UCScreen
{
	public static interface IView
	{
		View asView();
		void onMessage(Message m); // Activity decides on this
		Activity getActivity();
		void onReleaseView(); // cleaning up (i.e. unregistering events when the Activity is not rendered anymore)
	}
	
	abstract public static class Ui implements IView
	{
		protected ActivityMain activity;
		protected Ui(ActivityMain a) {
			activity = a;
		}
		@Override
		public Activity getActivity() {
			return activity;
		}
		public void onReleaseView() {}
	}
	
	public static interface IViewXml
	{
		void setView(ActivityMain activity);
	}
	
	
	// SEARCH ELEMENTS
	// note: declared search must be declared in form  class1.class2, where class2 is subclass of class1
	public static interface ISearchMatch<T extends UCScreen>
	{
		public boolean ucScreenMatch(T screen);
	}
	
	
	
	////// V I E W ////////////////////////////////
	
	
	protected IView screenView = null;
	
	public boolean autoremove = false; // true => automatically unregister this screen on each Activity close - but keep it, if a new Activity starts
	
	public UCScreen(Rt rt) {
		this.rt = rt;
		this.rc = rt.rc;
	}

	protected Rt rt;
	protected UCMobileRC rc;
	/**
	 * Shared across all screens and not synchronized, so ids are unique only when called from one
	 * thread.
	 */
	private static int idSeed = 123456; 
	protected int genId() {
		return idSeed++;
	}
	
	public String title() {
		return this.rt.appName();
	}
	

	abstract protected IView createView(ActivityMain activity);
	
	
	protected void onMessage(Message m) {
		
		final IView sv = this.screenView;
		if (sv != null) sv.onMessage(m);
	}
	
	public String boundButton()
	{
		return "";
	}
	
	/**
	 * Turns an empty bound button into null so callers test one case.
	 */
	public String boundButtonStripped(){
		String bb = boundButton();
		if (bb == null) return null;
		if (bb.length() == 0) return null;
		return bb;
	}
	
	
	// If we change the screen, the view (Activity) needs to update itself
	// Caution! Call this in the main UI thread
	final public IView getView(ActivityMain activity) {
		
		// A view built for another activity is released and rebuilt, so receivers never stay bound
		// to a stale activity.
		if (this.screenView != null) {
			if (this.screenView.getActivity() != activity) {
				this.releaseView();
				this.screenView = null;
			}
		}
		
		// The view is created lazily and cached until released or the activity changes.
		return (this.screenView != null) ? (this.screenView) : (this.screenView = this.createView(activity));
	}
	
	// When we leave a screen, or when we go out of an activity - explicitly release the contained view - the Intent Receiver, etc will become inactive
	public void releaseView() {
		if (this.screenView != null) {
			this.screenView.onReleaseView();
			this.screenView = null;
		}
	}
	
	protected boolean persistentView(){
		return true;
	}
	
	protected void onRemove() {
		
	}
	
	
	protected void onShow() {
		
	}
	
}

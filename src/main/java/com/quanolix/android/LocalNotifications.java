package com.quanolix.android;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * A 'low tech' notification system using named channels.
 *
 */

public class LocalNotifications
{
	/**
	 * Shared by all callers; every access goes through the synchronized methods below.
	 */
	private static HashMap<String, LocallyObservable> observables = new HashMap<String, LocallyObservable>();

   /*
	* Observers & Notifications
	*/

	/**
	 * Observable subclass exposing a post method, since setChanged() is protected.
	 * Don't be confused by the fact that we have a class called LocallyObservable and another
	 * class called LocalNotifications!
	 */

	public static class LocallyObservable extends Observable
	{
		public void post(Notification notification)
		{
			// Observable only notifies once setChanged() has been called, so it must come first.
			this.setChanged();
			this.notifyObservers(notification);
		}
	}

	/*
	 * Register an observer to be notified via a 'name' channel.
	 */

	public static synchronized void addObserver(String name, Observer observer)
	{
		LocallyObservable observable = observables.get(name);

		if(observable==null)
		{
			// Channels are created on first registration and never removed, even when their last
			// observer leaves.
			observable = new LocallyObservable();
			observables.put(name, observable);
		}

		observable.addObserver(observer);
	}

	public static synchronized void removeObserver(String name, Observer observer)
	{
		LocallyObservable observable = observables.get(name);

		if(observable!=null)
			observable.deleteObserver(observer);
	}

	public static synchronized void removeObserver(Observer observer)
	{
		Set<Map.Entry<String, LocallyObservable>> entries = observables.entrySet();

		for(Map.Entry<String, LocallyObservable> entry : entries)
		{
			entry.getValue().deleteObserver(observer);
		}
	}

	public static synchronized void postNotification(Notification notification)
	{
		LocallyObservable observable = observables.get(notification.getName());

		// Posting to a channel with no registered observer is a no-op.
		if(observable!=null)
			observable.post(notification);
	}

	/**
	 * Essentially just a typedef. Parameters get supplied to
	 * Observer objects via a derived Notification class.
	 */

	public static abstract class Notification
	{
		private String name;

		protected Notification(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}
	}
}

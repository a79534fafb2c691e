/*
 * Single-mailbox location report that stores its coordinates as primitive doubles.
 */
package com.ralvolio.UCMobile.messages;

import java.util.Date;

public class MessageGeoMailbox extends Message {
	public final long mailboxId;
	public final double latitude;
	public final double longitude;
	public final boolean error;	// true if latitude or longitude is missing
	public final Float accuracy;
	public final Date timestamp;

	public MessageGeoMailbox(long mailboxId, Double latitude, Double longitude, Float accuracy, Date timestamp) {
		this.mailboxId = mailboxId;
		// Missing values become 0.0, so error, computed from the original arguments, is the only
		// way to tell a real 0.0 from an absent coordinate.
		this.latitude = latitude==null?0.0:latitude;
		this.longitude = longitude==null?0.0:longitude;
		this.error = latitude == null || longitude == null;
		this.accuracy = accuracy;
		this.timestamp = timestamp;
	}
}

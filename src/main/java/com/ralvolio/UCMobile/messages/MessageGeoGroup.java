/*
 * Location report for a group: a groupId plus a Vector of per-mailbox entries appended through
 * add. Each Mbx keeps nullable coordinates and sets error when either one is missing.
 */
package com.ralvolio.UCMobile.messages;

import java.util.Date;
import java.util.Vector;

public class MessageGeoGroup extends Message {
	public static class Mbx
	{
		public final long mailboxId;
		public final Double latitude;
		public final Double longitude;
		public final boolean error;
		public final Float accuracy;
		public final Date timestamp;

		Mbx(long mailboxId, Double latitude, Double longitude, Float accuracy, Date timestamp) {
			this.mailboxId = mailboxId;
			this.latitude = latitude;
			this.longitude = longitude;
			// Example: latitude 1.5 with longitude null gives error true; the coordinates stay
			// null here, unlike in MessageGeoMailbox.
			this.error = latitude == null || longitude == null;
			this.accuracy = accuracy;
			this.timestamp = timestamp;
		}
	}
	
	public final long groupId;	// contact/group id
	public final Vector<Mbx> mailboxes = new Vector<MessageGeoGroup.Mbx>();
	
	public MessageGeoGroup(long groupId) {
		this.groupId = groupId;
	}
	
	public void add(long mailboxId, Double latitude, Double longitude, Float accuracy, Date timestamp)
	{
		mailboxes.add(new Mbx(mailboxId, latitude, longitude, accuracy, timestamp));
	}

}

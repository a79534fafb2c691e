/*
 * Fields company, depId, totalSiz and chunkSiz stay zero until a sender assigns them.
 */
package com.ralvolio.UCMobile.messages;

public final class MessageMbxListStarted extends MessageMbxList {
	public int company;
	public long depId;
	public int totalSiz;
	public int chunkSiz;
}

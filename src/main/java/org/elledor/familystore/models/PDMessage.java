/*
 * Holds a server message for this device; PDRepo acts on EventType and acknowledges messages by
 * DonorDeviceMessageId.
 */
package org.elledor.familystore.models;

import org.elledor.familystore.classes.PDModel;

/**
 * Message model
 *
 */
public class PDMessage extends PDModel
{
	
	public int EventType;
	public String Message;
	public String Acknowledged;
	public String SentDate;
	public String DonorDeviceMessageId;
	public String DonorDeviceId;
	public String QueuedDate;
	
	public PDMessage()
	{
		super();
	}
}

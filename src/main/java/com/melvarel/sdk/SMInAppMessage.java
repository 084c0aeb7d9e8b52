/*
 * Wraps an in-app message from the parent InternalInAppMessage, adds a public id and title plus
 * seen and dismissed flags, and stores it with Java externalization. Instances are built empty,
 * from a JSON string handed to the parent, or by copying the fields of an existing internal
 * message, and the getters read the parent's fields directly. writeExternal always writes the full
 * 4.5 layout. readExternal reads the leading version and stops after the fields that version
 * carried, so streams in older layouts still load. Equality and hashing use only the id.
 */
package com.melvarel.sdk;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

public class SMInAppMessage extends InternalInAppMessage implements Externalizable
{
	/**
	 * Written first by writeExternal as the format version. readExternal compares the stored value
	 * against 3.4, 3.5 and 4.5 to decide how many fields follow.
	 */
	public final double			version3 = 4.5;
	
	public String				id;
	public String				title;
	
	public boolean				seen;
	public boolean 				dismissed;
	
	public String getBody()
	{
		return super.messageBody;
	}
	
	public SMNotificationButton[] getButtons()
	{
		return super.buttons;
	}
	
	public String getId()
	{
		return this.id;
	}
	
	public SMMapMarker[] getMarkers()
	{
		return super.mapMarkers;
	}
	
	public String getTitle()
	{
		return this.title;
	}
	
	public SMMessageType getType()
	{
		return super.messageType;
	}
	
	/**
	 * Empty strings give equals and hashCode a non-null id to work with.
	 */
	public SMInAppMessage()
	{
		this.id = "";
		this.title = "";
		this.seen = false;
		this.dismissed = false;
	}
	
	public SMInAppMessage(String jsonStr)
	{
		super(jsonStr);
		
		this.seen = false;
		this.dismissed = false;
		// The public id and title mirror the parent's message id and title.
		this.id = super.messageId;
		this.title = super.messageTitle;
	}
	
	/**
	 * Assigns the same array, table and string references as the source, so buttons, markers and
	 * properties are shared with it rather than copied.
	 */
	public SMInAppMessage(InternalInAppMessage internal)
	{
		this.id = "";
		this.title = "";
		this.seen = false;
		this.dismissed = false;
		
		this.id = internal.messageId;
		this.title = internal.messageTitle;
		super.messageBody = internal.messageBody;
		super.messageId = internal.messageId;
		super.messageTitle = internal.messageTitle;
		super.buttons = internal.buttons;
		super.properties = internal.properties;
		super.logicalType = internal.logicalType;
		super.mapMarkers = internal.mapMarkers;
		super.receptionDate = internal.receptionDate;
		super.messageType = internal.messageType;
		super.expirationDate = internal.expirationDate;
		super.creationDate = internal.creationDate;
		super.profile = internal.profile;
		super.metadata = internal.metadata;
		super.tags = internal.tags;
	}
	
	public boolean hasBeenSeen()
	{
		return this.seen;
	}
	
	/**
	 * Two messages are equal whenever their ids match, whatever their other fields hold. hashCode
	 * uses the same id, so the two stay consistent in hash sets and maps.
	 */
	@Override
	public boolean equals(Object o) 
	{
		return o instanceof SMInAppMessage && id.equals(((SMInAppMessage)o).id);	
	}
	
	@Override
	public int hashCode()
	{
		return this.id.hashCode();
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// Fields must be read in exactly the order writeExternal writes them. A stream tagged
		// below 3.4 holds only the id and body. A stream tagged 3.5 also yields the title through
		// the seen and dismissed fields, and leaves profile, metadata and tags untouched.
		double version = (double)in.readObject();

		super.messageId = this.id = (String)in.readObject();
		super.messageBody = (String)in.readObject();
		
		if (version >= 3.4)
		{
			super.messageTitle = this.title = (String) in.readObject(); // v3.4
			super.messageType = (SMMessageType) in.readObject();// v3.4
			super.receptionDate = (Long) in.readObject();// v3.4
			super.buttons = (SMNotificationButton[]) in.readObject();// v3.4
			super.properties = (Hashtable<String, String>) in.readObject();// v3.4
			super.logicalType = (LogicalType) in.readObject();// v3.4
			super.mapMarkers = (SMMapMarker[]) in.readObject();// v3.4
			super.creationDate = (Long)in.readObject();// v3.4
			super.expirationDate = (Long)in.readObject();// v3.4
			this.seen = (Boolean)in.readObject();// v3.4
		}
		
		if (version >= 3.5)
		{
			this.dismissed = (Boolean) in.readObject(); // v3.5
		}

		if(version >= 4.5){
			super.profile = (String) in.readObject(); //v4.5
			super.metadata = (String) in.readObject(); //v4.5
			super.tags = (String[]) in.readObject(); //v4.5
		}
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(this.version3);
		out.writeObject(this.id);
		out.writeObject(super.messageBody);
		out.writeObject(super.messageTitle);
		out.writeObject(super.messageType);
		out.writeObject(super.receptionDate);
		out.writeObject(super.buttons);
		out.writeObject(super.properties);
		out.writeObject(super.logicalType);
		out.writeObject(super.mapMarkers);
		out.writeObject(super.creationDate);
		out.writeObject(super.expirationDate);
		out.writeObject(this.seen);
		out.writeObject(this.dismissed);
		out.writeObject(super.profile);
		out.writeObject(super.metadata);
		out.writeObject(super.tags);
	}
}

package com.melvarel.sdk;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

public class SMNotificationButton implements Externalizable
{
	// ==========================================
	//  Fields
	// ==========================================
	
	// Notification button attributes
	public String							label;
	public String							id;
	public int								type;
	public SMLinkAction						action;
	public String							value;
	public Hashtable<String, String>		data;
	
	// ==========================================
	//  Property getters
	// ==========================================
	
	/**
	 * Gets the ID of this button action
	 * @return Return the ID of the notification button
	 */
	public String getId()
	{
		return this.id;
	}
	
	/**
	 * Gets the label of this button
	 * @return The text content of this button
	 */
	public String getLabel()
	{
		return this.label;
	}
	
	/**
	 * Gets the link action related to this button
	 * @return The integer value of the link action
	 * @deprecated use {@link #getLinkAction()} instead
	 */
	@Deprecated
	public int getAction()
	{
		return this.action.getValue();
	}

	/**
	 * @return Get the link action related to this button. @see {@link #getAction()} for deprecated info.
	 */
	public SMLinkAction getLinkAction()
	{
		return this.action;
	}
	
	/**
	 * Gets the value of this button
	 * @return Return the value of the notification button
	 * @see #getLinkAction()
	 */
	public String getValue()
	{
		return this.value;
	}
	
	// ==========================================
	//  Constructors
	// ==========================================
	
	/**
	 * Creates a new instance of the {@link SMNotificationButton} class
	 */
	public SMNotificationButton()
	{
		this.label = "";
		this.id = "";
		this.type = 0;
		// Defaults to simple so getAction never dereferences a null action for a new button.
		this.action = SMLinkAction.simple;
		this.value = "";
	}
	
	// ==========================================
	//  Externalizable
	// ==========================================

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		double version = (double) in.readObject();

		this.label = (String) in.readObject();
		this.id = (String) in.readObject();
		this.type = (int) in.readObject();

		// From 4.0 the action is stored as the enum; older streams store its int, which is mapped
		// back.
		if (version >= 4.0) {
			this.action = (SMLinkAction) in.readObject();
		} else {
			// An unknown int gives a null action, and getAction then throws.
			this.action = SMLinkAction.fromInteger((int) in.readObject());
			// Convert int action to new enum SMLinkAction.
		}

		
		this.value = (String) in.readObject();
		this.data = (Hashtable<String, String>) in.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// Always writes the 4.0 layout with the enum action.
		out.writeObject(4.0);
		out.writeObject(this.label);
		out.writeObject(this.id);
		out.writeObject(this.type);
		out.writeObject(this.action);
		out.writeObject(this.value);
		out.writeObject(this.data);
	}
}

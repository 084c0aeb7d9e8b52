package com.melvarel.sdk;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SMMapMarker implements Externalizable
{
	// ==========================================
	//  Fields
	// ==========================================
	
	// v3.4
	public double longitude;
	public double latitude;
	public String description;
	public String title;
	
	// ==========================================
	//  Property getters
	// ==========================================
	
	/**
	 * Returns the description of this marker
	 * @return A {@link String} representing the description of this marker
	 */
	public String getDescription()
	{
		return this.description;
	}
	
	/**
	 * Returns the latitude of this marker
	 * @return The deviation of this marker between geographic north and south direction
	 */
	public double getLatitude()
	{
		return this.latitude;
	}
	
	/**
	 * Returns the longitude of this marker
	 * @return The deviation of this marker between geographic east and west direction
	 */
	public double getLongitude()
	{
		return this.longitude;
	}
	
	/**
	 * Returns the title of this marker
	 * @return A {@link String} representing the title of this marker
	 */
	public String getTitle()
	{
		return this.title;
	}
	
	// ==========================================
	//  Externalizable
	// ==========================================
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// The version is read but not used
		double version = (double) in.readObject();
		
		// Read in the same order writeExternal writes: longitude, then latitude, description,
		// title.
		this.longitude = (double) in.readObject();
		this.latitude = (double) in.readObject();
		this.description = (String) in.readObject();
		this.title = (String) in.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// Always written as 3.4, the only layout this class reads.
		out.writeObject(3.4);
		out.writeObject(this.longitude);
		out.writeObject(this.latitude);
		out.writeObject(this.description);
		out.writeObject(this.title);
	}
}

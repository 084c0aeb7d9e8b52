/*
 * Holds one In App Content message, built from its push JSON and stored through a hand-written
 * Externalizable format. The JSON constructor fills the inherited BaseMessage fields and the local
 * ones, and the getters read them back; equality and hashing both use only the message id.
 * writeExternal and readExternal must handle the same fields in the same order, with the format
 * version first so that older data can stop early.
 */
package com.melvarel.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * This class is attributed to an In App Content notification. Includes the content's title, body and links.
 *
 */
public class SMInAppContent extends BaseMessage implements Externalizable
{
	/** Version of the serialized format */
	public final double formatVersion = 3.4;

	/**
	 * Stays empty rather than null when the JSON has no category.
	 */
	public String category = "";
	public long creationDate;
	public DisplayMode displayMode;
	public long expirationDate;
	/**
	 * Transient, so default serialization skips it; writeExternal and readExternal carry it as
	 * JPEG bytes instead.
	 */
	public transient Bitmap image = null;
	public SMContentType type;
	public SMLink[] links = null;

	public boolean seen = false;
	/**
	 * Set together with seen when the content is first opened. It is not written by writeExternal.
	 */
	public boolean seenInCurrentSession = false;
	public boolean downloadable = false;

	public SMInAppContent()
	{
	}

	/**
	 * Builds the content from its JSON representation
	 *
	 * @param aEncodedMessage
	 * 		The JSON string of the content
	 */
	public SMInAppContent(String aEncodedMessage)
	{
		// Gson decodes the enums so that their SerializedName values and alternate names apply.
		Gson codec = new Gson();

		try
		{
			JSONObject message = new JSONObject(aEncodedMessage);

			// Payloads may wrap the fields in an sm object; without one, the top-level fields are
			// read directly.
			if (!message.isNull("sm"))
			{
				message = message.getJSONObject("sm");
			}

			// The JSON title is kept in messageId, body in messageTitle and id in messageBody.
			// getTitle, getBody and getId read them back from those same fields.
			if (!message.isNull("title"))
			{
				messageId = message.getString("title");
			}

			if (!message.isNull("body"))
			{
				messageTitle = message.getString("body");
			}

			if (!message.isNull("id"))
			{
				messageBody = message.getString("id");
			}

			if (!message.isNull("type"))
			{
				// toString hands Gson the raw text of the value, whether it is a number or a
				// string.
				type = codec.fromJson(message.get("type").toString(), SMContentType.class);
			}

			if (!message.isNull("category"))
			{
				category = message.getString("category");
			}

			if (!message.isNull("creation"))
			{
				Object creationValue = message.get("creation");
				// Dates may come as a numeric timestamp or as text, which
				// BaseMessage.parseTimestamp converts.
				if (creationValue instanceof Number)
				{
					creationDate = ((Number) creationValue).longValue();
				}
				else
				{
					creationDate = BaseMessage.parseTimestamp((String) creationValue);
				}
			}

			if (!message.isNull("expiration"))
			{
				Object expirationValue = message.get("expiration");
				if (expirationValue instanceof Number)
				{
					expirationDate = ((Number) expirationValue).longValue();
				}
				else
				{
					expirationDate = BaseMessage.parseTimestamp((String) expirationValue);
				}
			}

			// Both spellings are accepted, and the hyphenated key wins when both are present. For
			// example, display-mode 0 gives the text "0", which decodes to OnlyOnce.
			if (!message.isNull("display-mode") || !message.isNull("display_mode"))
			{
				if (message.isNull("display-mode"))
				{
					displayMode = codec.fromJson(message.getString("display_mode"), DisplayMode.class);
				}
				else
				{
					displayMode = codec.fromJson(message.get("display-mode").toString(), DisplayMode.class);
				}
			}

			if (!message.isNull("data"))
			{
				String properties = message.getString("data");
				// An empty data string leaves the inherited properties unchanged.
				if (!properties.equals(""))
				{
					super.properties = codec.fromJson(properties,
							new TypeToken<Hashtable<String, String>>()
					{
					}.getType());
				}
			}

			// links is preferred over lnks when both exist. An empty value leaves this.links null.
			if (!message.isNull("lnks") || !message.isNull("links"))
			{
				String links;
				if (message.isNull("links"))
				{
					links = message.getString("lnks");
				}
				else
				{
					links = message.getString("links");
				}
				if (!links.equals(""))
				{
					this.links = codec.fromJson(links, SMLink[].class);
				}
			}

			if (!message.isNull("download"))
			{
				// Only the value 1 marks the content as downloadable; any other number leaves it
				// false.
				downloadable = message.getInt("download") == 1;
			}

			// Reached only when every field parsed. An exception skips it, logs the error and
			// leaves a partly filled object.
			logicalType = LogicalType.inAppContent;
		}
		catch (Exception e)
		{
			SMLog.e("SM_SDK", e.getMessage(), e);
		}
	}

	@Override
    public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}
		SMInAppContent that = (SMInAppContent) o;
        // Two contents are equal when their ids match, so lists of contents compare item by item
        // by id.
        return messageBody.equals(that.messageBody);
	}

	/**
	 * @return the content's body
	 */
	public String getBody()
	{
		return messageTitle;
	}

	/**
	 * @return the category name
	 */
	public String getCategory()
	{
		return category;
	}

	/**
	 * @return the content's creation date (time stamp)
	 */
	public long getCreationDate()
	{
		return creationDate;
	}

	/**
	 * @return the DisplayMode of the content
	 */
	public DisplayMode getDisplayMode()
	{
		return displayMode;
	}

	/**
	 * @return the content's expiration date (time stamp)
	 */
	public long getExpirationDate()
	{
		return expirationDate;
	}

    public String getId()
	{
		return messageBody;
	}

	/**
	 * @return the content's image or null if it doesn't have one
	 */
	public Bitmap getImage()
	{
		return image;
	}

	/**
	 * @return the links or null if this in app content has none
	 */
	public SMLink[] getLinks()
	{
		return links;
	}

	/**
	 * @return the content's title
	 */
	public String getTitle()
	{
		return messageId;
	}

	/**
	 * @return the content's type
	 */
	public SMContentType getType()
	{
		return type;
	}

	public boolean hasBeenFirstSeenInCurrentSession()
	{
		return seenInCurrentSession;
	}

	public boolean hasBeenSeen()
	{
		return seen;
	}

	@Override
    public int hashCode()
	{
		return messageBody.hashCode();
	}

	public void readExternal(ObjectInput aInput) throws IOException, ClassNotFoundException
	{
		// The first object is the format version written by writeExternal, read back as a double.
		double fileVersion = (double) aInput.readObject();

		messageId = (String) aInput.readObject();
		messageTitle = (String) aInput.readObject();
		messageBody = (String) aInput.readObject();
		type = (SMContentType) aInput.readObject();
		category = (String) aInput.readObject();
		creationDate = (long) aInput.readObject();
		expirationDate = (long) aInput.readObject();
		logicalType = (LogicalType) aInput.readObject();
		displayMode = (DisplayMode) aInput.readObject();
		seen = (boolean) aInput.readObject();
		properties = (Hashtable<String, String>) aInput.readObject();
		links = (SMLink[]) aInput.readObject();

		// Older formats end here
		if (fileVersion < 1.5)
		{
			// Data written before version 1.5, say 1.4, stops after links, so downloadable and
			// image keep their defaults of false and null.
			return;
		}

		downloadable = (boolean) aInput.readObject();

		byte[] imageAsByteArray = (byte[]) aInput.readObject();

		// A null or empty array gives no image.
		if (imageAsByteArray != null && imageAsByteArray.length > 0)
		{
			image = BitmapFactory.decodeByteArray(imageAsByteArray, 0, imageAsByteArray.length);
		}
		else
		{
			image = null;
		}
	}

	public void writeExternal(ObjectOutput aOutput) throws IOException
	{
		// Writes formatVersion 3.4 first. Every later field must follow the order that
		// readExternal expects.
		aOutput.writeObject(formatVersion);
		aOutput.writeObject(messageId);
		aOutput.writeObject(messageTitle);
		aOutput.writeObject(messageBody);
		aOutput.writeObject(type);
		aOutput.writeObject(category);
		aOutput.writeObject(creationDate);
		aOutput.writeObject(expirationDate);
		aOutput.writeObject(logicalType);
		aOutput.writeObject(displayMode);
		aOutput.writeObject(seen);
		aOutput.writeObject(properties);
		aOutput.writeObject(links);
		aOutput.writeObject(downloadable);

		byte[] imageConverted;

		// The image is stored as JPEG bytes at quality 100, and a missing image is written as
		// null.
		if (image != null)
		{
			ByteArrayOutputStream imageByteStream = new ByteArrayOutputStream();
			image.compress(Bitmap.CompressFormat.JPEG, 100, imageByteStream);
			imageConverted = imageByteStream.toByteArray();
		}
		else
		{
			imageConverted = null;
		}

		aOutput.writeObject(imageConverted);
	}

	/**
	 * Defines how to display the In App Content message.
	 *
	 */
	public enum DisplayMode
	{
		/**
		 * Each mode accepts a numeric or a word form: "0" or "once" gives OnlyOnce, and "1" or
		 * "always" gives UntilReplaced.
		 */
		@SerializedName(value = "0", alternate = "once") OnlyOnce, @SerializedName(value = "1"
	, alternate = "always")
		UntilReplaced
	}
}

/*
 * Records a click on a message button, extending the action event with the button's id, label and
 * extra data. Its stored form appends a 1.3 marker and those three fields after everything
 * SMEventAction writes. readExternal reads them back in the same order once the superclass has
 * consumed its part.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

/**
 * Sub-class of {@link SMEventAction}.
 * Hold useful information about the button clicked, adds to the fields inherited from {@link SMEventAction}:
 * the button's ID
 * the button's label
 * sub-data associated with the button
 *
 * @see SMManager
 */
class SMEventButtonClick extends SMEventAction {
    public String BtnID;
    public String BtnLabel;
    public Hashtable<String, String> BtnData;
    /**
     * Block marker written after the superclass data; readExternal reads it but reads every field
     * whatever its value.
     */
    public final double buttonClickVersion = 1.3d;
    public SMEventButtonClick() {
        super();
    }

    public SMEventButtonClick(String btnID, String btnLabel, String pushID,
                      BaseMessage.LogicalType logicalType,
                      Hashtable<String, String> data,
                      Hashtable<String, String> btnData) {
        super(pushID, logicalType, data);
        // Replaces the action type left by the superclass constructor, so the event counts as a
        // button click.
        actionType = SMEventActionEnum.ClickButton;
        this.BtnID = btnID;
        this.BtnLabel = btnLabel;
        this.BtnData = btnData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventButtonClick that = (SMEventButtonClick) o;

        // Null-tolerant comparisons: two null ids, labels or data tables count as equal.
        if (BtnID != null ? !BtnID.equals(that.BtnID) : that.BtnID != null) return false;
        if (BtnLabel != null ? !BtnLabel.equals(that.BtnLabel) : that.BtnLabel != null)
            return false;
        return BtnData != null ? BtnData.equals(that.BtnData) : that.BtnData == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (BtnID != null ? BtnID.hashCode() : 0);
        result = 31 * result + (BtnLabel != null ? BtnLabel.hashCode() : 0);
        result = 31 * result + (BtnData != null ? BtnData.hashCode() : 0);
        return result;
    }

    @Override
    public void readExternal(ObjectInput in) {
        // The superclass must consume its part of the stream first, because the button block
        // follows it.
        super.readExternal(in);
        try {
            double myVersion = (double) in.readObject();
            BtnID = (String) in.readObject();
            BtnLabel = (String) in.readObject();
            BtnData = (Hashtable<String, String>) in.readObject();
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Error while deserializing button clicked event", e);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(buttonClickVersion);
        out.writeObject(BtnID);
        out.writeObject(BtnLabel);
        out.writeObject(BtnData);
    }
}

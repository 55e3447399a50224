/*
 * Describes one radio station. It is stored in the ORMLite "channels" table keyed by id, marked
 * for LoganSquare JSON mapping, and passed between Android components as a Parcelable. Identity
 * rests on id alone. The Parcel write order and read order must match field for field.
 */
package com.garrorel.animeradio.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garrorel.animeradio.base.R;

@JsonObject()
@DatabaseTable(tableName = "channels")
public class RadioChannel implements Parcelable {

    /**
     * The JSON mapper calls this no-argument constructor, and ORMLite needs one to build rows. The
     * fields then keep their declared defaults.
     */
    public RadioChannel() {}

    @DatabaseField(id = true)
    public int id;

    @DatabaseField
    public String name = "";

    @DatabaseField
    public String stream = "";

    @DatabaseField
    public String site = "";

    @DatabaseField
    public String logo = "";

    @DatabaseField
    public String type = "";

    @DatabaseField
    public String bitrate = "";

    @DatabaseField
    public boolean enabled;

    @DatabaseField
    public boolean isNew;

    @DatabaseField
    public boolean notWorked;

    /**
     * These two fields have no DatabaseField annotation, so they are not stored in the table. They
     * are still carried through the Parcel.
     */
    public boolean isCustom;
    public boolean isFavorite;

    @DatabaseField
    public String iconText = "";

    @DatabaseField
    public String textColor = "#ffffff";

    @DatabaseField
    public String bgColor = "#000000";

    @Override
    public boolean equals(Object obj) {
        // Two channels with the same id are equal even if their name or stream differs, so sets
        // and maps treat them as one entry.
        return obj instanceof RadioChannel && ((RadioChannel)obj).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public String getStream() {
        return stream;
    }

    /**
     * Maps the type to a MIME string, ignoring case. For example, "AAC" gives "audio/aacp", and
     * any unknown type falls back to "audio".
     */
    public String getStreamType() {

        if (type.equalsIgnoreCase("mp3"))
            return "audio/mpeg";

        if (type.equalsIgnoreCase("aac"))
            return "audio/aacp";

        if (type.equalsIgnoreCase("ogg"))
            return "audio/ogg";

        return "audio";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as the bytes 1 and 0. The order here is exactly the one the Parcel
        // constructor reads.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.stream);
        dest.writeString(this.site);
        dest.writeString(this.logo);
        dest.writeString(this.type);
        dest.writeString(this.bitrate);
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isNew ? (byte) 1 : (byte) 0);
        dest.writeByte(this.notWorked ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isCustom ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isFavorite ? (byte) 1 : (byte) 0);
        dest.writeString(this.iconText);
        dest.writeString(this.textColor);
        dest.writeString(this.bgColor);
    }

    public RadioChannel(int id, String name, String url, String type) {
        this.id = id;
        this.name = name;
        this.stream = url;
        this.site = "";
        this.logo = "drawable://" + R.drawable.default_image;
        this.type = type != null ? type : "mp3";
        this.bitrate = "";
        this.isCustom = true;
    }

    /**
     * Reads fields in the same order writeToParcel wrote them. Moving any line would shift every
     * field read after it.
     */
    protected RadioChannel(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.stream = in.readString();
        this.site = in.readString();
        this.logo = in.readString();
        this.type = in.readString();
        this.bitrate = in.readString();
        this.enabled = in.readByte() != 0;
        this.isNew = in.readByte() != 0;
        this.notWorked = in.readByte() != 0;
        this.isCustom = in.readByte() != 0;
        this.isFavorite = in.readByte() != 0;
        this.iconText = in.readString();
        this.textColor = in.readString();
        this.bgColor= in.readString();
    }

    public static final Parcelable.Creator<RadioChannel> CREATOR = new Parcelable.Creator<RadioChannel>() {
        @Override
        public RadioChannel createFromParcel(Parcel source) {
            return new RadioChannel(source);
        }

        @Override
        public RadioChannel[] newArray(int size) {
            return new RadioChannel[size];
        }
    };

}

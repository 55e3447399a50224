/*
 * A named equalizer preset holding one value per band, which can be written to and read back from
 * an Android Parcel. The Parcel constructor reads the title, then the array, in the same order
 * that writeToParcel writes them; the copy constructor duplicates the array, whereas the
 * two-argument constructor stores the caller's array as given.
 */
package com.garrorel.basslib.player.config;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class EQPreset implements Parcelable {

    public String title;
    public float[] preset = new float[EQConfig.EQ_LINES];

    public EQPreset() {
    }

    public EQPreset(String title, float[] preset) {
        this.title = title;
        this.preset = preset;
    }

    public EQPreset(Parcel in) {
        title = in.readString();
        // The array length comes from the parcel, so it matches whatever was written rather than
        // EQ_LINES.
        preset = in.createFloatArray();
    }

    public EQPreset(EQPreset other) {
        title = other.title;
        // Copies the array so editing the copy's values leaves the other preset unchanged.
        preset = Arrays.copyOf(other.preset, other.preset.length);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeFloatArray(preset);
    }

    public static final Creator<EQPreset> CREATOR = new Creator<EQPreset>() {
        @Override
        public EQPreset createFromParcel(Parcel in) {
            return new EQPreset(in);
        }

        @Override
        public EQPreset[] newArray(int size) {
            return new EQPreset[size];
        }
    };
}

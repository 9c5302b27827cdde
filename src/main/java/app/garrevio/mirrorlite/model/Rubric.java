/*
 * Holds one rubric: its symptom text in two forms (the En and Bn fields), its remedies as a single
 * string, and an optional display name in each of the same two forms. It is Parcelable so it can
 * be passed between Android components. The public constructor sets only the symptoms and
 * remedies, so both display names stay null until their setters run.
 */
package app.garrevio.mirrorlite.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Rubric implements Parcelable {
    private String DisplayNameEn;
    private String DisplayNameBn;
    private String symptomEn;
    private String symptomBn;
    private String remedies;

    /**
     * Private and reached only through CREATOR. Its read order matches writeToParcel, display
     * names first, and a display name written as null reads back as null.
     */
    private Rubric(Parcel in) {
        DisplayNameEn = in.readString();
        DisplayNameBn = in.readString();
        symptomEn = in.readString();
        symptomBn = in.readString();
        remedies = in.readString();
    }

    public static final Creator<Rubric> CREATOR = new Creator<Rubric>() {
        @Override
        public Rubric createFromParcel(Parcel in) {
            return new Rubric(in);
        }

        @Override
        public Rubric[] newArray(int size) {
            return new Rubric[size];
        }
    };

    public Rubric(String symptomEn, String symptomBn, String remedies) {
        this.symptomEn = symptomEn;
        this.symptomBn = symptomBn;
        this.remedies = remedies;
    }

    public String getDisplayNameBn() {
        return DisplayNameBn;
    }

    public String getDisplayNameEn() {
        return DisplayNameEn;
    }

    public String getRemedies() {
        return remedies;
    }

    public String getSymptomBn() {
        return symptomBn;
    }

    public String getSymptomEn() {
        return symptomEn;
    }

    public void setDisplayNameBn(String displayNameBn) {
        DisplayNameBn = displayNameBn;
    }

    public void setDisplayNameEn(String displayNameEn) {
        DisplayNameEn = displayNameEn;
    }

    public void setRemedies(String remedies) {
        this.remedies = remedies;
    }

    public void setSymptomBn(String symptomBn) {
        this.symptomBn = symptomBn;
    }

    public void setSymptomEn(String symptomEn) {
        this.symptomEn = symptomEn;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(DisplayNameEn);
        dest.writeString(DisplayNameBn);
        dest.writeString(symptomEn);
        dest.writeString(symptomBn);
        dest.writeString(remedies);
    }
}

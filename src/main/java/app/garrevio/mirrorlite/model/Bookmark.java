/*
 * Records a reading position (book and file name, chapter number and name, line number and book
 * language) so it can be restored later, and carries it between Android components as a
 * Parcelable. The public constructor leaves position at 0, and only setPosition changes it, yet it
 * is parcelled like the other fields. The Parcel constructor and writeToParcel share one fixed
 * field order: two strings, two ints, two strings, then position.
 */
package app.garrevio.mirrorlite.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Bookmark implements Parcelable {
    private String bookName;
    private String fileName;
    private int chapter;
    private int lineNumber;
    private String chapterName;
    private String bookLang;
    /**
     * Defaults to 0 until setPosition runs; it is separate from chapter and lineNumber and travels
     * last in the parcel.
     */
    private int position;

    public Bookmark(String bookName, String fileName, int chapter, int lineNumber,
                    String chapterName, String bookLang) {
        this.bookName = bookName;
        this.fileName = fileName;
        this.chapter = chapter;
        this.lineNumber = lineNumber;
        this.chapterName = chapterName;
        this.bookLang = bookLang;
    }

    /**
     * Mirrors writeToParcel exactly; the two int reads in the middle are chapter, then lineNumber,
     * so reordering them would swap the values with no error raised.
     */
    protected Bookmark(Parcel in) {
        bookName = in.readString();
        fileName = in.readString();
        chapter = in.readInt();
        lineNumber = in.readInt();
        chapterName = in.readString();
        bookLang = in.readString();
        position = in.readInt();
    }

    public static final Creator<Bookmark> CREATOR = new Creator<Bookmark>() {
        @Override
        public Bookmark createFromParcel(Parcel in) {
            return new Bookmark(in);
        }

        @Override
        public Bookmark[] newArray(int size) {
            return new Bookmark[size];
        }
    };

    public String getBookLang() {
        return bookLang;
    }

    public String getBookName() {
        return bookName;
    }

    public int getChapter() {
        return chapter;
    }

    public String getChapterName() {
        return chapterName;
    }

    public String getFileName() {
        return fileName;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getPosition() {
        return position;
    }

    public void setBookLang(String bookLang) {
        this.bookLang = bookLang;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(bookName);
        parcel.writeString(fileName);
        parcel.writeInt(chapter);
        parcel.writeInt(lineNumber);
        parcel.writeString(chapterName);
        parcel.writeString(bookLang);
        parcel.writeInt(position);
    }
}

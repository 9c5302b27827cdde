/*
 * Represents one search result that points into a book: the file and book name, the chapter's name
 * and its number within the book, its language, a done flag and an index. It is Parcelable so
 * results can be handed between Android components, and the Parcel constructor and writeToParcel
 * share a fixed field order. The private setters are used only by the public constructor, so lang
 * and isDone are the only fields that code in this package can change afterwards.
 */
package app.garrevio.mirrorlite.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchItem implements Parcelable {
    private String fileName;
    private String chapterName;
    private String bookName;
    private boolean isDone;
    private String lang;
    private int bookChapterNumber;
    private int indexNumber;

    public SearchItem(String fileName, String chapterName, String bookName, boolean isDone, String lang, int bookChapterNumber, int indexNumber) {
        setFileName(fileName);
        setChapterName(chapterName);
        setBookName(bookName);
        // isDone and lang are assigned directly while the other fields go through their setters;
        // either way the result is the same plain assignment.
        this.isDone = isDone;
        this.lang = lang;
        setBookChapterNumber(bookChapterNumber);
        setIndexNumber(indexNumber);
    }

    protected SearchItem(Parcel in) {
        fileName = in.readString();
        chapterName = in.readString();
        bookName = in.readString();
        // The flag travels as one byte that writeToParcel writes as 1 or 0; any nonzero byte reads
        // back as true.
        isDone = in.readByte() != 0;
        lang = in.readString();
        bookChapterNumber = in.readInt();
        indexNumber = in.readInt();
    }

    public static final Creator<SearchItem> CREATOR = new Creator<SearchItem>() {
        @Override
        public SearchItem createFromParcel(Parcel in) {
            return new SearchItem(in);
        }

        @Override
        public SearchItem[] newArray(int size) {
            return new SearchItem[size];
        }
    };

    private void setBookChapterNumber(int bookChapterNumber) {
        this.bookChapterNumber = bookChapterNumber;
    }

    private void setBookName(String bookName) {
        this.bookName = bookName;
    }

    private void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    private void setFileName(String fileName) {
        this.fileName = fileName;
    }

    private void setIndexNumber(int indexNumber) {
        this.indexNumber = indexNumber;
    }

    void setDone(boolean done) {
        isDone = done;
    }

    void setLang(String lang) {
        this.lang = lang;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getBookChapterNumber() {
        return bookChapterNumber;
    }

    public String getBookName() {
        return bookName;
    }

    public String getChapterName() {
        return chapterName;
    }

    public String getFileName() {
        return fileName;
    }

    public int getIndexNumber() {
        return indexNumber;
    }

    public String getLang() {
        return lang;
    }

    public boolean isDone() {
        return isDone;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeString(chapterName);
        dest.writeString(bookName);
        dest.writeByte((byte) (isDone ? 1 : 0));
        dest.writeString(lang);
        dest.writeInt(bookChapterNumber);
        dest.writeInt(indexNumber);
    }
}

/*
 * Holds one book's catalog entry (category, file name, an existence flag kept as a String, author,
 * title, an index and chapter titles) and carries it between Android components as a Parcelable.
 * The Parcel constructor reads the fields in exactly the order writeToParcel writes them, so the
 * two must change together. The public constructor fills every field except the chapter list,
 * which stays null until setChapterNames is called.
 */
package app.garrevio.mirrorlite.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Book implements Parcelable {
    private String catagoryName;
    private String fileName;
    private String isExists;
    private String author;
    private String bookName;
    private int indexNumber;
    /**
     * Null after the public constructor; a null list still survives parcelling, because
     * writeStringList marks it as null and createStringArrayList gives back null.
     */
    private ArrayList<String> chapterNames;

    /**
     * Read order must mirror writeToParcel field by field; swapping two readString calls would
     * quietly put, for example, the author into bookName without any error.
     */
    protected Book(Parcel in) {
        catagoryName = in.readString();
        fileName = in.readString();
        isExists = in.readString();
        author = in.readString();
        bookName = in.readString();
        indexNumber = in.readInt();
        chapterNames = in.createStringArrayList();
    }

    public static final Creator<Book> CREATOR = new Creator<Book>() {
        @Override
        public Book createFromParcel(Parcel in) {
            return new Book(in);
        }

        @Override
        public Book[] newArray(int size) {
            return new Book[size];
        }
    };

    private void setCatagoryName(String catagoryName) {
        this.catagoryName = catagoryName;
    }

    private void setBookName(String bookName) {
        this.bookName = bookName;
    }

    private void setIndexNumber(int indexNumber) {
        this.indexNumber = indexNumber;
    }

    /**
     * Goes through the setters, private ones included, so construction and later updates use the
     * same assignments; indexNumber is stored as given, with no range check.
     */
    public Book(String catagoryName, String fileName, String isExists, String author,
                String bookName, int indexNumber) {
        setCatagoryName(catagoryName);
        setFileName(fileName);
        setExists(isExists);
        setAuthor(author);
        setBookName(bookName);
        setIndexNumber(indexNumber);
    }

    public String getAuthor() {
        return author;
    }

    public String getBookName() {
        return bookName;
    }

    public String getCatagoryName() {
        return catagoryName;
    }

    ArrayList<String> getChapterNames() {
        return chapterNames;
    }

    public String getFileName() {
        return fileName;
    }

    int getIndexNumber() {
        return indexNumber;
    }

    public String isExists() {
        return isExists;
    }

    void setAuthor(String author) {
        this.author = author;
    }

    void setChapterNames(ArrayList<String> chapterNames) {
        this.chapterNames = chapterNames;
    }

    public void setExists(String exists) {
        isExists = exists;
    }

    void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(catagoryName);
        dest.writeString(fileName);
        dest.writeString(isExists);
        dest.writeString(author);
        dest.writeString(bookName);
        dest.writeInt(indexNumber);
        dest.writeStringList(chapterNames);
    }
}

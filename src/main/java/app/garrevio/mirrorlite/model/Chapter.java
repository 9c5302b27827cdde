/*
 * Holds one chapter: its title, language, index, a done flag and its text as a list of strings.
 * The public constructor leaves content null, so callers must call setContent before anything
 * reads the text; the package-private constructor takes the content up front. The list is stored
 * as passed, so later changes the caller makes to it show up here.
 */
package app.garrevio.mirrorlite.model;

import java.util.ArrayList;

public class Chapter {
    private String title;
    private boolean isDone;
    private String lang;
    private ArrayList<String> content;
    private int indexNumber;

    public Chapter(String title, boolean isDone, String lang, int indexNumber) {
        this.title = title;
        this.isDone = isDone;
        this.lang = lang;
        this.indexNumber = indexNumber;
    }

    Chapter(String title, boolean isDone, String lang, ArrayList<String> content, int indexNumber) {
        this.title = title;
        this.isDone = isDone;
        this.lang = lang;
        this.content = content;
        this.indexNumber = indexNumber;
    }

    public ArrayList<String> getContent() {
        return content;
    }

    public int getIndexNumber() {
        return indexNumber;
    }

    public String getLang() {
        return lang;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDone() {
        return isDone;
    }

    public void setContent(ArrayList<String> content) {
        this.content = content;
    }

    public void setDone(boolean done) {
        isDone = done;
    }

    public void setIndexNumber(int indexNumber) {
        this.indexNumber = indexNumber;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

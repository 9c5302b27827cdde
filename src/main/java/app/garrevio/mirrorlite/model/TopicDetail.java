/*
 * Holds one topic as three strings: a title, its detail text and its keywords. The constructor
 * sets all three and public setters can replace them later; none is checked for null.
 */
package app.garrevio.mirrorlite.model;

public class TopicDetail {
    private String title;
    private String details;
    private String keyWords;

    public TopicDetail(String title, String details, String keyWords) {
        this.title = title;
        this.details = details;
        this.keyWords = keyWords;
    }

    public String getDetails() {
        return details;
    }

    public String getKeyWords() {
        return keyWords;
    }

    public String getTitle() {
        return title;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setKeyWords(String keyWords) {
        this.keyWords = keyWords;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

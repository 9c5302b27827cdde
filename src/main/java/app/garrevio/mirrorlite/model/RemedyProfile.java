/*
 * Holds a remedy's profile as plain text fields: a short name, related remedies under several
 * headings, and a dose and duration. Every value comes through the constructor, and the setters
 * are package-private, so only code in this package can change a profile after it is built.
 * Nothing is parsed or checked, so any field may hold null or whatever text the caller supplied.
 */
package app.garrevio.mirrorlite.model;

public class RemedyProfile {
    private String shortname;
    private String complementary;
    private String followswell;
    private String followedwellby;
    private String inimicals;
    private String antidotedby;
    private String antidoteto;
    private String similar;
    private String compare;

    public String getAntidotedby() {
        return antidotedby;
    }

    public String getAntidoteto() {
        return antidoteto;
    }

    public String getCompare() {
        return compare;
    }

    public String getComplementary() {
        return complementary;
    }

    public String getDose() {
        return dose;
    }

    public String getDuration() {
        return duration;
    }

    public String getFollowedwellby() {
        return followedwellby;
    }

    public String getFollowswell() {
        return followswell;
    }

    public String getInimicals() {
        return inimicals;
    }

    public String getShortname() {
        return shortname;
    }

    public String getSimilar() {
        return similar;
    }

    /**
     * Declared after the getters but set by the constructor just like the fields above.
     */
    private String dose;
    private String duration;

    /**
     * All eleven parameters are Strings, so the compiler cannot catch two swapped arguments. The
     * last two come as duration, then dose, which is the reverse of the field declarations;
     * passing them in field order would store each value in the other's field.
     */
    public RemedyProfile(String shortname, String complementary, String followswell,
                         String followedwellby, String inimicals, String antidotedby,
                         String antidoteto, String similar, String compare, String duration,
                         String dose) {
        this.shortname = shortname;
        this.complementary = complementary;
        this.followswell = followswell;
        this.followedwellby = followedwellby;
        this.inimicals = inimicals;
        this.antidotedby = antidotedby;
        this.antidoteto = antidoteto;
        this.similar = similar;
        this.compare = compare;
        this.duration = duration;
        this.dose = dose;
    }

    void setAntidotedby(String antidotedby) {
        this.antidotedby = antidotedby;
    }

    void setAntidoteto(String antidoteto) {
        this.antidoteto = antidoteto;
    }

    void setCompare(String compare) {
        this.compare = compare;
    }

    void setComplementary(String complementary) {
        this.complementary = complementary;
    }

    void setDose(String dose) {
        this.dose = dose;
    }

    void setDuration(String duration) {
        this.duration = duration;
    }

    void setFollowedwellby(String followedwellby) {
        this.followedwellby = followedwellby;
    }

    void setFollowswell(String followswell) {
        this.followswell = followswell;
    }

    void setInimicals(String inimicals) {
        this.inimicals = inimicals;
    }

    void setShortname(String shortname) {
        this.shortname = shortname;
    }

    void setSimilar(String similar) {
        this.similar = similar;
    }
}

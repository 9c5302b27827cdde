/*
 * Pairs up to two symptom strings with an index number. The two-argument constructor leaves
 * symptom2 null, so code that calls getSymptom2 must handle a pair with only one symptom; the
 * index getter and all setters are package-private.
 */
package app.garrevio.mirrorlite.model;

public class SymptomPair {
    private String symptom1;
    private String symptom2;
    private int indexNumber;

    public SymptomPair(String symptom1, int indexNumber) {
        this.symptom1 = symptom1;
        this.indexNumber = indexNumber;
    }

    public SymptomPair(String symptom1, String symptom2, int indexNumber) {
        this.symptom1 = symptom1;
        this.symptom2 = symptom2;
        this.indexNumber = indexNumber;
    }

    int getIndexNumber() {
        return indexNumber;
    }

    public String getSymptom1() {
        return symptom1;
    }

    public String getSymptom2() {
        return symptom2;
    }

    void setIndexNumber(int indexNumber) {
        this.indexNumber = indexNumber;
    }

    void setSymptom1(String symptom1) {
        this.symptom1 = symptom1;
    }

    void setSymptom2(String symptom2) {
        this.symptom2 = symptom2;
    }
}
